package de.telbezo.eTicketVerification.scanner.sunmi

import android.view.KeyEvent

/**
 * Interface which definies methods for decoding codes using the Scanner Manager provided by Sunmi.
 */
interface IScannerManager {

    /**
     * Enable single scan
     *
     * @param bool
     */
    fun singleScan(bool: Boolean)

    /**
     * Enable or disable continuous scan.
     * If enable, scanner will scan repeatedly until you disable it
     *
     * @param bool
     */
    fun continuousScan(bool: Boolean)

    /**
     * Enable or disable scanner resources
     *
     * @param enable
     */
    fun scannerEnable(enable: Boolean)

    /**
     * Allow you to set a listener for the scan event
     *
     * @param listener
     */
    fun setScannerListener(listener: SupporterManager.IScanListener?)

    /**
     * Get current scanner model
     *
     * @return
     */
    fun getScannerModel(): Int

    /**
     * Set your scanner`s transfer data type. See DataTransferType
     *
     * @param type
     */
    fun setDataTransferType(type: String)

    /**
     * Set your scanner`s mode. See ScannerMode
     *
     * @param mode
     */
    fun setScanMode(mode: String)

    /**
     * Call the scan key event
     *
     * @param key
     */
    fun sendKeyEvent(key: KeyEvent?)

    /**
     * Recycle current SmScanner`s resources
     *
     */
    fun recycle()

    /**
     * Takes no arguments and returns nothing, so an implementation cannot report through this call
     * whether setup worked. Any failure has to surface some other way, such as an exception.
     */
    fun init()
}
