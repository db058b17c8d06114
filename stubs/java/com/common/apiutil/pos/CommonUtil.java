// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.pos): the validator's coloured LEDs.
// A host has no LEDs: the state each call sets is logged.
package com.common.apiutil.pos;

import android.content.Context;
import android.util.Log;

public class CommonUtil {
    public CommonUtil(Context context) {
    }

    public void setColorLed(int led, int color, int on) {
        Log.d("CommonUtil", "LED " + led + " colour " + color + (on != 0 ? " on" : " off"));
    }
}
