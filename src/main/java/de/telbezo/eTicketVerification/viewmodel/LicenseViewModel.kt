/*
 * Empty AndroidViewModel that adds no state or behaviour to its base.
 */
package de.telbezo.eTicketVerification.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class LicenseViewModel(application: Application): AndroidViewModel(application) {



}
