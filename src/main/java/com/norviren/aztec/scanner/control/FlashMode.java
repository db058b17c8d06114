package com.norviren.aztec.scanner.control;

/**
 * Flash modes used to turn the flash on or off or in auto mode.
 */
public enum FlashMode {
    ON,
    AUTO,
    OFF;

    /**
     * Always returns OFF: valueOf on the name of OFF yields OFF again.
     */
    public static FlashMode getDefault() {
        String defValue = FlashMode.OFF.toString();
        return defValue == null ? FlashMode.OFF : FlashMode.valueOf(defValue);
    }
}
