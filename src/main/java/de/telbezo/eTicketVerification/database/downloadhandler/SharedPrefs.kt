/*
 * Defines the preferences file name and two keys named for blacklist dates.
 */
package de.telbezo.eTicketVerification.database.downloadhandler

const val SHARED_PREFS_KEY = "DtktPrefs"
const val SHARED_PREFS_BLACKLIST_DOWNLOAD_DATE = "currentBlackListDownloadDate"
const val SHARED_PREFS_BLACKLIST_DATE = "currentBlackListDate"
