// Stand-in for the Sunmi PaySDK (sunmi.paylib): binds the device's payment service and hands out its
// card-reader interface. The connection is reported on the main thread, as a service connection is.
package sunmi.paylib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

public class SunmiPayKernel {
    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public ReadCardOptV2 mReadCardOptV2;

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    public void initPaySDK(Context context, ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mReadCardOptV2 = new ReadCardOptV2();
            callback.onConnectPaySDK();
        });
    }
}
