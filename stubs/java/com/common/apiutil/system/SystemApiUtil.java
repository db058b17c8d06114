// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.system): shows and hides the system's
// status and navigation bars, which only the device's system service can do; a host logs the request.
package com.common.apiutil.system;

import android.content.Context;
import android.util.Log;

public class SystemApiUtil {
    public SystemApiUtil(Context context) {
    }

    public void hideStatusBar() {
        Log.d("SystemApiUtil", "hide status bar");
    }

    public void showStatusBar() {
        Log.d("SystemApiUtil", "show status bar");
    }

    public void showNavigationBar() {
        Log.d("SystemApiUtil", "show navigation bar");
    }
}
