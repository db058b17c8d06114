/*
 * Registers an activity-result launcher on a FragmentActivity, starts a scanner activity from a
 * caller-supplied intent and turns its result into ETicketData posted to the MainViewModel's
 * eTicketData. The ticket bytes come from the "RESULT_DATA" extra or, on some Sunmi models, from
 * the first map in the "data" list. A non-OK result or missing bytes posts null instead.
 * Registration happens in the constructor, so the instance must be created while the activity is
 * still being set up.
 */
package de.telbezo.eTicketVerification.util

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.scanner.barcode.readBarcodeTicketData
import de.telbezo.eTicketVerification.scanner.sunmi.sunmiDevice
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import java.util.ArrayList

class ScannerLauncher(
    private val fragmentActivity: FragmentActivity,
    private val mainViewModel: MainViewModel,
    private val context: Context
) {
    private lateinit var myLauncher: ActivityResultLauncher<Intent>

    /**
     * Registering here is required because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    init {
        setupLauncher()
    }
    private fun setupLauncher() {
        myLauncher = fragmentActivity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Log.d("AZTECSCANNERLOG", result.resultCode.toString())
            if (result.resultCode == RESULT_OK) {
                var byteArrayExtra: ByteArray? = result.data?.getByteArrayExtra("RESULT_DATA")
                // Falls back to Sunmi-specific extras only when the generic byte extra is absent.
                if(byteArrayExtra == null){
                    // Sunmi devices deliver the scan result as a list of maps in the "data" extra
                    if(sunmiDevice().startsWith("V3_M") || sunmiDevice().startsWith("D3") || sunmiDevice().startsWith("L2") || sunmiDevice().startsWith("V2")){
                        var resultList = result.data?.extras?.getSerializable("data")
                        // Only the outer ArrayList type is checked, and the elements are assumed
                        // to be String-keyed maps.
                        resultList = if(resultList is ArrayList<*>){
                            resultList as ArrayList<Map<String, Any>>
                        }else{
                            null
                        }
                        if(resultList != null){
                            // Only the first map is read. The string form of VALUE is the default,
                            // replaced by a ByteArray under "byteArrayExtra" when one is present.
                            for (sunmiMap in resultList) {
                                val value = sunmiMap["VALUE"].toString()
                                byteArrayExtra = value.toByteArray()
                                byteArrayExtra = sunmiMap["byteArrayExtra"] as? ByteArray ?: byteArrayExtra
                                break
                            }
                        }
                    }
                }
                var eTicketData: ETicketData? = null
                if(byteArrayExtra != null){
                    eTicketData = byteArrayExtra.readBarcodeTicketData(fragmentActivity)
                }
                // postValue can be called from any thread, and null tells observers that no ticket
                // was decoded.
                mainViewModel.eTicketData.postValue(eTicketData)
            } else {
                mainViewModel.eTicketData.postValue(null)
            }
        }
    }

    fun launchActivity(intent: Intent) {
        myLauncher.launch(intent)
    }

    /**
     * Releases the registration made in setupLauncher, after which this launcher should not be
     * launched again.
     */
    fun unregisterLauncher() {
        myLauncher.unregister()
    }
}
