/*
 * Blocks the calling thread for the given delay, then posts UI work to the main fragment's view.
 * That work hides the card list, the used-ticket warning and the status text, and resets the
 * background to the ready drawable for the device model. The task then switches the colour LEDs
 * off from the calling thread. Because of the sleep, run must be called off the main thread.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Build
import android.view.View
import com.common.apiutil.pos.CommonUtil
import de.telbezo.eTicketVerification.R

internal class HideEntitlementAfterDelayTask(private val delayInMiliseconds: Long, private val mainFragment: MainFragment) {
    fun run() {
        Thread.sleep(delayInMiliseconds)
        // requireView throws IllegalStateException if the fragment no longer has a view when the
        // delay ends.
        mainFragment.requireView().post {
            mainFragment.viewBinding?.cardListView?.visibility = View.GONE
            mainFragment.viewBinding?.ticketUsedWarning?.visibility = View.GONE
            mainFragment.viewBindingT20?.statusText?.visibility = View.GONE
            // T20 devices get the T20 ready drawable, and every other model gets the T10 variant.
            if (Build.MODEL == "T20") {
                mainFragment.viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_ready)
            } else {
                mainFragment.viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_ready_t10)
            }
        }
        val commonUtilObj = CommonUtil(mainFragment.context)
        commonUtilObj.setColorLed(100101, 2, 0)
        commonUtilObj.setColorLed(100102, 2, 0)
        commonUtilObj.setColorLed(100103, 2, 0)
        commonUtilObj.setColorLed(100104, 2, 0)
        commonUtilObj.setColorLed(100101, 3, 0)
        commonUtilObj.setColorLed(100102, 3, 0)
        commonUtilObj.setColorLed(100103, 3, 0)
        commonUtilObj.setColorLed(100104, 3, 0)
        commonUtilObj.setColorLed(100101, 5, 0)
        commonUtilObj.setColorLed(100102, 5, 0)
        commonUtilObj.setColorLed(100103, 5, 0)
        commonUtilObj.setColorLed(100104, 5, 0)
    }
}
