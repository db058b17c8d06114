/*
 * Maps Android layout resource IDs and view tags to the binding classes for this app's sixteen
 * data-bound layouts. A static table turns each R.layout ID into a small local number.
 * getDataBinder switches on that number, checks the root view's tag and builds the matching
 * binding object. getLayoutId runs the other way, from tag string to R.layout ID, and
 * convertBrIdToString turns a BR field number back into its name. The lookup tables are static and
 * filled once in class initializers, so every instance shares them and none of the methods change
 * state.
 */
package de.telbezo.eTicketVerification;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.databinding.ActivityMainBindingImpl;
import de.telbezo.eTicketVerification.databinding.DialogLicenseEntryBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentAiridBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentBlacklistBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentImpressumBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentLicenseManagementBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentMainBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentMainOldBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentMainT20BindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentPrivacyBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentSunmiAdBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentSunmiTipsBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentUsageBindingImpl;
import de.telbezo.eTicketVerification.databinding.FragmentValidationHistoryBindingImpl;
import de.telbezo.eTicketVerification.databinding.ItemCardviewEntitlementBindingImpl;
import de.telbezo.eTicketVerification.databinding.ItemValidationHistoryBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends the androidx DataBinderMapper and overrides its lookup methods for this package's
 * layouts; it holds no instance fields.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout numbers run from 1 to 16 with no gaps. 0 stays free because SparseIntArray.get
   * returns 0 for an absent key, and getDataBinder reads 0 as a layout it does not handle.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_DIALOGLICENSEENTRY = 2;

  private static final int LAYOUT_FRAGMENTAIRID = 3;

  private static final int LAYOUT_FRAGMENTBLACKLIST = 4;

  private static final int LAYOUT_FRAGMENTIMPRESSUM = 5;

  private static final int LAYOUT_FRAGMENTLICENSEMANAGEMENT = 6;

  private static final int LAYOUT_FRAGMENTMAIN = 7;

  private static final int LAYOUT_FRAGMENTMAINOLD = 8;

  private static final int LAYOUT_FRAGMENTMAINT20 = 9;

  private static final int LAYOUT_FRAGMENTPRIVACY = 10;

  private static final int LAYOUT_FRAGMENTSUNMIAD = 11;

  private static final int LAYOUT_FRAGMENTSUNMITIPS = 12;

  private static final int LAYOUT_FRAGMENTUSAGE = 13;

  private static final int LAYOUT_FRAGMENTVALIDATIONHISTORY = 14;

  private static final int LAYOUT_ITEMCARDVIEWENTITLEMENT = 15;

  private static final int LAYOUT_ITEMVALIDATIONHISTORY = 16;

  /**
   * Keyed by R.layout resource ID and valued by the local numbers above; the capacity of 16
   * matches the sixteen entries put in below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    // Filled once when the class is initialized. For example, R.layout.fragment_main maps to 7, so
    // getDataBinder later lands on the LAYOUT_FRAGMENTMAIN case.
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.dialog_license_entry, LAYOUT_DIALOGLICENSEENTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_airid, LAYOUT_FRAGMENTAIRID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_blacklist, LAYOUT_FRAGMENTBLACKLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_impressum, LAYOUT_FRAGMENTIMPRESSUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_license_management, LAYOUT_FRAGMENTLICENSEMANAGEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_main, LAYOUT_FRAGMENTMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_main_old, LAYOUT_FRAGMENTMAINOLD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_main_t20, LAYOUT_FRAGMENTMAINT20);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_privacy, LAYOUT_FRAGMENTPRIVACY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_sunmi_ad, LAYOUT_FRAGMENTSUNMIAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_sunmi_tips, LAYOUT_FRAGMENTSUNMITIPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_usage, LAYOUT_FRAGMENTUSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.fragment_validation_history, LAYOUT_FRAGMENTVALIDATIONHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.item_cardview_entitlement, LAYOUT_ITEMCARDVIEWENTITLEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.telbezo.eTicketVerification.R.layout.item_validation_history, LAYOUT_ITEMVALIDATIONHISTORY);
  }

  /**
   * Builds the binding for a single root view. An unknown layout ID yields null, while a known ID
   * with a missing or wrong tag throws instead of returning null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An ID not in the table comes back as 0, which fails the check below and skips straight to
    // the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag must name the layout it came from; a null tag fails at once with a
      // RuntimeException rather than falling through to a guess.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case from 1 to 16 either returns a new binding or throws, so no known local number
      // falls out of the switch.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIN: {
          // Only the exact tag string with the _0 suffix is accepted. An activity_main view
          // carrying any other tag ends in an IllegalArgumentException that quotes the tag
          // received.
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLICENSEENTRY: {
          if ("layout/dialog_license_entry_0".equals(tag)) {
            return new DialogLicenseEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_license_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAIRID: {
          if ("layout/fragment_airid_0".equals(tag)) {
            return new FragmentAiridBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_airid is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBLACKLIST: {
          if ("layout/fragment_blacklist_0".equals(tag)) {
            return new FragmentBlacklistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_blacklist is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTIMPRESSUM: {
          if ("layout/fragment_impressum_0".equals(tag)) {
            return new FragmentImpressumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_impressum is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTLICENSEMANAGEMENT: {
          if ("layout/fragment_license_management_0".equals(tag)) {
            return new FragmentLicenseManagementBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_license_management is invalid. Received: " + tag);
        }
        // For example, a view inflated from fragment_main must carry the tag
        // layout/fragment_main_0; with that tag a FragmentMainBindingImpl is constructed from the
        // component and the view.
        case  LAYOUT_FRAGMENTMAIN: {
          if ("layout/fragment_main_0".equals(tag)) {
            return new FragmentMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAINOLD: {
          if ("layout/fragment_main_old_0".equals(tag)) {
            return new FragmentMainOldBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main_old is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAINT20: {
          if ("layout/fragment_main_t20_0".equals(tag)) {
            return new FragmentMainT20BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main_t20 is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPRIVACY: {
          if ("layout/fragment_privacy_0".equals(tag)) {
            return new FragmentPrivacyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_privacy is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSUNMIAD: {
          if ("layout/fragment_sunmi_ad_0".equals(tag)) {
            return new FragmentSunmiAdBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_sunmi_ad is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSUNMITIPS: {
          if ("layout/fragment_sunmi_tips_0".equals(tag)) {
            return new FragmentSunmiTipsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_sunmi_tips is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSAGE: {
          if ("layout/fragment_usage_0".equals(tag)) {
            return new FragmentUsageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_usage is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVALIDATIONHISTORY: {
          if ("layout/fragment_validation_history_0".equals(tag)) {
            return new FragmentValidationHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_validation_history is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCARDVIEWENTITLEMENT: {
          if ("layout/item_cardview_entitlement_0".equals(tag)) {
            return new ItemCardviewEntitlementBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_cardview_entitlement is invalid. Received: " + tag);
        }
        // The last local number is 16. Adding a layout needs a new constant, a lookup entry, a
        // case here and a tag entry in InnerLayoutIdLookup, all kept in agreement.
        case  LAYOUT_ITEMVALIDATIONHISTORY: {
          if ("layout/item_validation_history_0".equals(tag)) {
            return new ItemValidationHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_validation_history is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout ID is not in the table, telling the caller this mapper has no
    // binding for it.
    return null;
  }

  /**
   * Variant for several root views. A null or empty array gives null, and for a registered ID only
   * the first view's tag is checked.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // No binding is constructed in this variant, so even a registered ID whose first view has a
    // tag returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Reverse lookup from tag string to R.layout ID, using the same layout/name_0 strings that
    // getDataBinder checks; null and unknown tags both return 0.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/fragment_usage_0" yields R.layout.fragment_usage, while a tag with another
    // suffix such as _1 is absent from the map and gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The Integer is unboxed only after the null check, which keeps an unknown tag from throwing a
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Turns a BR field number into its name: 0 gives _all and 1 gives main_view_model, matching
    // the constants in BR; any other number gets null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Builds a fresh one-element list on each call, naming the androidx base-adapters mapper as
    // the only dependency of this mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class for the BR name table. Java initializes a nested class on first use, so the table
   * is filled the first time convertBrIdToString reads it.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "main_view_model");
    }
  }

  /**
   * Holder for the tag-to-layout table read by getLayoutId. Like InnerBrLookup, it is filled on
   * first access, and its keys must stay in step with the tag strings checked in getDataBinder.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      // Each key is the layout name written as layout/<name>_0 and each value is the matching
      // R.layout ID, the inverse of the pairs tested in getDataBinder's switch.
      sKeys.put("layout/activity_main_0", de.telbezo.eTicketVerification.R.layout.activity_main);
      sKeys.put("layout/dialog_license_entry_0", de.telbezo.eTicketVerification.R.layout.dialog_license_entry);
      sKeys.put("layout/fragment_airid_0", de.telbezo.eTicketVerification.R.layout.fragment_airid);
      sKeys.put("layout/fragment_blacklist_0", de.telbezo.eTicketVerification.R.layout.fragment_blacklist);
      sKeys.put("layout/fragment_impressum_0", de.telbezo.eTicketVerification.R.layout.fragment_impressum);
      sKeys.put("layout/fragment_license_management_0", de.telbezo.eTicketVerification.R.layout.fragment_license_management);
      sKeys.put("layout/fragment_main_0", de.telbezo.eTicketVerification.R.layout.fragment_main);
      sKeys.put("layout/fragment_main_old_0", de.telbezo.eTicketVerification.R.layout.fragment_main_old);
      sKeys.put("layout/fragment_main_t20_0", de.telbezo.eTicketVerification.R.layout.fragment_main_t20);
      sKeys.put("layout/fragment_privacy_0", de.telbezo.eTicketVerification.R.layout.fragment_privacy);
      sKeys.put("layout/fragment_sunmi_ad_0", de.telbezo.eTicketVerification.R.layout.fragment_sunmi_ad);
      sKeys.put("layout/fragment_sunmi_tips_0", de.telbezo.eTicketVerification.R.layout.fragment_sunmi_tips);
      sKeys.put("layout/fragment_usage_0", de.telbezo.eTicketVerification.R.layout.fragment_usage);
      sKeys.put("layout/fragment_validation_history_0", de.telbezo.eTicketVerification.R.layout.fragment_validation_history);
      sKeys.put("layout/item_cardview_entitlement_0", de.telbezo.eTicketVerification.R.layout.item_cardview_entitlement);
      sKeys.put("layout/item_validation_history_0", de.telbezo.eTicketVerification.R.layout.item_validation_history);
    }
  }
}
