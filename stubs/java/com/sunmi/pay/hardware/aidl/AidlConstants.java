// Stand-in for the Sunmi PaySDK (com.sunmi.pay.hardware.aidl): the card slots the callers name.
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {
    public enum CardType {
        PSAM0(1), SAM1(2), SAM2(3), SAM3(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
