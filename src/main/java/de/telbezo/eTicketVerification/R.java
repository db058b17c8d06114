package de.telbezo.eTicketVerification;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;

    public static int colorPrimary=0x7f050030;

    public static int content_background=0x7f05003c;

    public static int error=0x7f050067;

    public static int ic_launcher_background=0x7f05006e;

    public static int red_color=0x7f05031e;

    public static int teal_200=0x7f050330;

    public static int teal_700=0x7f050331;

    public static int vdv_logo_color=0x7f050334;

    public static int warning=0x7f050335;

    public static int white=0x7f050336;
  }

  public static final class drawable {
    private drawable() {}

    public static int barcode_scanner_24=0x7f070080;

    public static int baseline_arrow_back_24=0x7f070081;

    public static int baseline_bluetooth_24=0x7f070082;

    public static int baseline_camera_24=0x7f070083;

    public static int baseline_settings_24=0x7f070084;

    public static int bconn_logo=0x7f070085;

    public static int contactless=0x7f0700a3;

    public static int gradient_green_white=0x7f0700ab;

    public static int ic_air_id=0x7f0700ac;

    public static int ic_launcher_background=0x7f0700b7;

    public static int ic_launcher_foreground=0x7f0700b8;

    public static int ic_more=0x7f0700bc;

    public static int logo_bconn=0x7f0700f5;

    public static int logo_dticket=0x7f0700f6;

    public static int logo_dticket_illu_transparent=0x7f0700f7;

    public static int logo_eticket=0x7f0700f8;

    public static int md3_check=0x7f07010e;

    public static int md3_error=0x7f07010f;

    public static int md3_verified=0x7f070110;

    public static int md3_warning=0x7f070111;

    public static int sunmi_v2s=0x7f070145;

    public static int ticketvalidator_error=0x7f070147;

    public static int ticketvalidator_error_t10=0x7f070148;

    public static int ticketvalidator_ready=0x7f070149;

    public static int ticketvalidator_ready_t10=0x7f07014a;

    public static int ticketvalidator_retry=0x7f07014b;

    public static int ticketvalidator_retry_t10=0x7f07014c;

    public static int ticketvalidator_valid=0x7f07014d;

    public static int ticketvalidator_valid_t10=0x7f07014e;
  }

  public static final class font {
    private font() {}

    public static int poppins=0x7f080000;
  }

  public static final class id {
    private id() {}

    public static int advertiseshow=0x7f0a0054;

    public static int app_bar_layout=0x7f0a005f;

    public static int barcode_or_chipcard_image=0x7f0a006e;

    public static int bconnLogoT20=0x7f0a0071;

    public static int bconn_button=0x7f0a0072;

    public static int blackListDateT20=0x7f0a0076;

    public static int blacklist=0x7f0a0077;

    public static int blacklist_count_label=0x7f0a0078;

    public static int blacklist_count_value=0x7f0a0079;

    public static int blacklist_date_card=0x7f0a007a;

    public static int blacklist_date_label=0x7f0a007b;

    public static int blacklist_date_value=0x7f0a007c;

    public static int blacklist_download_card=0x7f0a007d;

    public static int blacklist_manual_download_button=0x7f0a007e;

    public static int blacklist_manual_download_label=0x7f0a007f;

    public static int bluetooth=0x7f0a0081;

    public static int build_version=0x7f0a0092;

    public static int card_list_view=0x7f0a009a;

    public static int center_image=0x7f0a00a0;

    public static int center_textview=0x7f0a00a1;

    public static int checkmark=0x7f0a00a8;

    public static int connect_button=0x7f0a00b5;

    public static int constraintLayout=0x7f0a00b7;

    public static int container=0x7f0a00b8;

    public static int destinationLocation=0x7f0a00e3;

    public static int deviceNameInput=0x7f0a00ef;

    public static int device_register_button=0x7f0a00f0;

    public static int entitlement_view=0x7f0a0111;

    public static int fab=0x7f0a0118;

    public static int history_ticket_date=0x7f0a0154;

    public static int history_ticket_index=0x7f0a0155;

    public static int history_ticket_type=0x7f0a0156;

    public static int history_ticket_validation_result=0x7f0a0157;

    public static int impressum=0x7f0a0165;

    public static int info_other=0x7f0a016d;

    public static int information_layout=0x7f0a016e;

    public static int issuing_date=0x7f0a0172;

    public static int legal_info=0x7f0a019e;

    public static int licenseKeyInput=0x7f0a01a0;

    public static int license_management=0x7f0a01a4;

    public static int licensing_status_card=0x7f0a01a5;

    public static int licensing_status_label=0x7f0a01a6;

    public static int licensing_status_value=0x7f0a01a7;

    public static int no_license_info=0x7f0a020d;

    public static int no_tickets_validated_yet=0x7f0a020f;

    public static int org_download_button=0x7f0a021c;

    public static int org_manual_download_label=0x7f0a021d;

    public static int privacy=0x7f0a023c;

    public static int product=0x7f0a023d;

    public static int removeWarning=0x7f0a0244;

    public static int scanButton=0x7f0a0258;

    public static int scan_history=0x7f0a0259;

    public static int scanned_device_list_view=0x7f0a025a;

    public static int scannerinput=0x7f0a025b;

    public static int scroll_layout=0x7f0a0261;

    public static int send_button=0x7f0a0280;

    public static int show_t20_view=0x7f0a0289;

    public static int startLocation=0x7f0a02a4;

    public static int status_text=0x7f0a02aa;

    public static int sunmitips=0x7f0a02af;

    public static int t20_constraint_layout=0x7f0a02b1;

    public static int t20_settings_button=0x7f0a02b2;

    public static int textView2=0x7f0a02c8;

    public static int ticketPrice=0x7f0a02d4;

    public static int ticket_additional_info=0x7f0a02d5;

    public static int ticket_birhtday=0x7f0a02d6;

    public static int ticket_id=0x7f0a02d7;

    public static int ticket_issuer=0x7f0a02d8;

    public static int ticket_name=0x7f0a02d9;

    public static int ticket_used_warning=0x7f0a02da;

    public static int ticket_valid_from=0x7f0a02db;

    public static int ticket_valid_to=0x7f0a02dc;

    public static int ticket_validity=0x7f0a02dd;

    public static int topAppBar=0x7f0a02e7;

    public static int usage=0x7f0a02f9;

    public static int validation_entries=0x7f0a02fb;

    public static int validation_history_cardview_entry=0x7f0a02fc;

    public static int webview=0x7f0a0309;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0d001c;

    public static int dialog_license_entry=0x7f0d002e;

    public static int dialog_license_remove=0x7f0d002f;

    public static int fragment_airid=0x7f0d0030;

    public static int fragment_blacklist=0x7f0d0031;

    public static int fragment_impressum=0x7f0d0032;

    public static int fragment_license_management=0x7f0d0033;

    public static int fragment_main=0x7f0d0034;

    public static int fragment_main_old=0x7f0d0035;

    public static int fragment_main_t20=0x7f0d0036;

    public static int fragment_privacy=0x7f0d0037;

    public static int fragment_sunmi_ad=0x7f0d0038;

    public static int fragment_sunmi_tips=0x7f0d0039;

    public static int fragment_usage=0x7f0d003a;

    public static int fragment_validation_history=0x7f0d003b;

    public static int item_cardview_entitlement=0x7f0d003e;

    public static int item_validation_history=0x7f0d003f;
  }

  public static final class menu {
    private menu() {}

    public static int appbar_menu_item=0x7f0f0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;

    public static int ic_launcher_foreground=0x7f100001;

    public static int ic_launcher_round=0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int error=0x7f120003;

    public static int success=0x7f12000b;

    public static int third_party_license_metadata=0x7f12000c;

    public static int third_party_licenses=0x7f12000d;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f130020;

    public static int app_type=0x7f130021;

    public static int back_to_bconn=0x7f130023;

    public static int bconn_app=0x7f130024;

    public static int birthday_prefix=0x7f130025;

    public static int blacklist_count_pending=0x7f130026;

    public static int blacklist_download_error=0x7f130027;

    public static int blacklist_download_running=0x7f130028;

    public static int blacklist_download_success=0x7f130029;

    public static int blacklist_downloaded_started=0x7f13002a;

    public static int blacklist_info=0x7f13002b;

    public static int blacklist_manual_download_label=0x7f13002c;

    public static int blacklist_not_downloaded_yet=0x7f13002d;

    public static int blacklist_update_button_label=0x7f13002e;

    public static int blacklisted_application=0x7f13002f;

    public static int blacklisted_ticket=0x7f130030;

    public static int bluetooth_button=0x7f130031;

    public static int build_version=0x7f130038;

    public static int check_validity_uic_ticket=0x7f130044;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f130046;

    public static int current_backlist_count_label=0x7f13005a;

    public static int current_backlist_date=0x7f13005b;

    public static int current_backlist_date_label=0x7f13005c;

    public static int default_web_client_id=0x7f13005e;

    public static int device_licence_error=0x7f13005f;

    public static int device_licenced=0x7f130060;

    public static int device_unlicenced=0x7f130061;

    public static int dialog_cancel=0x7f130062;

    public static int from_prefix=0x7f130089;

    public static int gcm_defaultSenderId=0x7f13008a;

    public static int google_api_key=0x7f13008b;

    public static int google_app_id=0x7f13008c;

    public static int google_crash_reporting_api_key=0x7f13008d;

    public static int google_storage_bucket=0x7f13008e;

    public static int impressum=0x7f130093;

    public static int impressum_link=0x7f130094;

    public static int infrared_scan=0x7f130095;

    public static int invalid=0x7f130096;

    public static int issuer_prefix=0x7f13009b;

    public static int issuingdate_prefix=0x7f13009c;

    public static int licenceInfoAppBarLabel=0x7f1300c4;

    public static int licenseManagementAppBarLabel=0x7f1300c5;

    public static int license_key=0x7f1300c8;

    public static int license_remove_warning=0x7f1300ca;

    public static int licensing_device_active_license=0x7f1300cb;

    public static int licensing_device_name=0x7f1300cc;

    public static int licensing_device_not_configured=0x7f1300cd;

    public static int licensing_dialog_confirm=0x7f1300ce;

    public static int licensing_register_device=0x7f1300cf;

    public static int licensing_status_label=0x7f1300d0;

    public static int mobile_fahrscheindrucker=0x7f1300f6;

    public static int more=0x7f1300f7;

    public static int no_dticket=0x7f13013d;

    public static int no_license_max_validations_reached_info=0x7f13013e;

    public static int no_tickets_found=0x7f130140;

    public static int not_valid_anymore=0x7f130141;

    public static int not_yet_valid=0x7f130142;

    public static int open_camera_description=0x7f130143;

    public static int orgIds_download_error=0x7f130145;

    public static int org_download_button_label=0x7f130146;

    public static int org_download_label=0x7f130147;

    public static int org_manual_download_label=0x7f130148;

    public static int orgdata_download_button_label=0x7f130149;

    public static int passenger_name_prefix=0x7f13014d;

    public static int privacy=0x7f130166;

    public static int project_id=0x7f130167;

    public static int sca_nfc=0x7f130178;

    public static int scan_ticket=0x7f130179;

    public static int showT20view=0x7f130195;

    public static int start_bluetooth_sam=0x7f13027e;

    public static int start_scan=0x7f13027f;

    public static int sunmi_tips=0x7f130281;

    public static int test_ticket=0x7f130282;

    public static int ticket_id=0x7f130283;

    public static int ticket_index=0x7f130284;

    public static int ticket_scanned_already=0x7f130285;

    public static int to_prefix=0x7f130286;

    public static int unexpected_error=0x7f130287;

    public static int unlicensing=0x7f130289;

    public static int usage_tips=0x7f13028a;

    public static int valid=0x7f13028b;

    public static int validation_history_menu_name=0x7f13028c;

    public static int validation_history_no_tickets_scanned=0x7f13028d;

    public static int validation_history_result=0x7f13028e;

    public static int validation_history_timestamp=0x7f13028f;

    public static int validation_history_type=0x7f130290;
  }

  public static final class style {
    private style() {}

    public static int Theme_CustomAppSplash=0x7f14023c;

    public static int Theme_eTicketVerification=0x7f14029b;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f170000;

    public static int data_extraction_rules=0x7f170002;

    public static int nfc_tech_filter=0x7f170004;
  }
}
