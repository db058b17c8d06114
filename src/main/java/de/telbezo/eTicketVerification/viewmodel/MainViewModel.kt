/*
 * Holds the current ticket data as observable LiveData, plus a flag for a running blacklist
 * update.
 */
package de.telbezo.eTicketVerification.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import de.telbezo.eTicketVerification.parse.datatypes.ETicketData

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val eTicketData: MutableLiveData<ETicketData> = MutableLiveData<ETicketData>()

    /**
     * Plain field, not LiveData, so nothing is notified when it changes.
     */
    var blackListUpdateIsRunning = false
}
