/*
 * Gives access to a CAN bus by forwarding every call, through reflection, to a backend the
 * constructor picks: the "CanService" system service, or an instance of a class loaded from the
 * service package's code. All methods share clazz and owner, and each method looks up its target
 * by name and exact parameter types on every call. If construction failed, later calls return -1
 * (void methods just print a trace). A method the backend lacks gives 61447 instead. Calls on one
 * instance are serialized by synchronized, but separate instances are not.
 */
package com.common.apiutil.can;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CanUtil {

    private static String TAG = "CanUtil";
    /**
     * The backend type used for every method lookup, and the object each call is invoked on;
     * either stays null when the constructor fails, which sends later calls into the
     * NullPointerException branch.
     */
    private Class clazz;
    private Object owner;

    /**
     * Package context whose class loader canRecv uses to load the backend's listener interface and
     * build its proxy.
     */
    private Context mContext;

    /**
     * Not read inside this class; canSend passes whatever int it receives through unchanged.
     */
    public static final int STANDARD_FRAME_FORMAT = 0;
    public static final int EXTEND_FRAME_FORMAT = 1;

    public static final int DATA_FRAME_TYPE = 0;
    public static final int REMOTE_FRAME_TYPE = 1;

    /**
     * Without the service package, uses the "CanService" system service; with it, loads CanUtil
     * from that package's code, when it is a system package, and creates an instance. mContext is
     * set only in the second case.
     */
    public CanUtil(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // 判断是在本地测试还是在服务中运行
            if (!SystemUtil.isInstallServiceApk()) {
                // Loaded with Class.forName, so in this branch the manager class must be on this
                // app's own classpath.
                clazz = Class.forName("com.common.sdk.can.CanServiceManager");
                owner = context.getSystemService("CanService");
            } else {
                // Only the preinstalled system package is trusted to run its code in this process.
                if ((context.getPackageManager().getApplicationInfo("com.common.service", 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    throw new PackageManager.NameNotFoundException("com.common.service");
                // CONTEXT_INCLUDE_CODE gives a class loader for the other package's code, and
                // CONTEXT_IGNORE_SECURITY allows loading it into this process.
                mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                clazz = mContext.getClassLoader().loadClass("com.common.sdk.can.CanUtil");
                // Needs an accessible no-argument constructor; otherwise the IllegalAccess or
                // Instantiation branch runs and owner stays null.
                owner = clazz.newInstance();
            }

        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {//包名没有找到
            // Failures are only printed, so the object is still built, with clazz or owner left
            // null.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            // The exception is created only to print a stack trace; it is never thrown.
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
    }

    /**
     * 关闭CAN 操作
     */
    public synchronized int close() {
        try {
            Method method = clazz.getMethod("close");
            // IllegalAccessException and a target that throws (InvocationTargetException) both
            // fall through to -1 below.
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // A backend without this method is reported as 61447, kept apart from the -1 used for
            // every other failure.
            return 61447;
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 打开CAN 操作
     */
    public synchronized int open(int bitRate) {
        try {
            // The lookup needs the primitive int signature; a backend method declared with Integer
            // would not match and would give 61447.
            Method method = clazz.getMethod("open", int.class);
            return (int) method.invoke(owner, bitRate);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取CAN状态
     */
    public synchronized int getStatus() {
        try {
            Method method = clazz.getMethod("getStatus");
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置CAN通信速率
     */
    public synchronized int setBitRate(int bitrate) {
        try {
            Method method = clazz.getMethod("setBitRate", int.class);
            return (int) method.invoke(owner, bitrate);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 发送CAN数据
     */
    public synchronized int canSend(int frame_format, int frame_type, String strCanId, byte[] msg) {
        try {
            // All four arguments are forwarded as given, with no checks on the ID string or the
            // payload length.
            Method method = clazz.getMethod("canSend", int.class, int.class, String.class, byte[].class);
            return (int) method.invoke(owner, frame_format, frame_type, strCanId, msg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 接收CAN数据
     */
    public synchronized void canRecv(final CanOperationListener canOperationListener) {
        try {
            // This must give the same answer as at construction, because the package branch reads
            // mContext, which only the package-path constructor sets.
            if (!SystemUtil.isInstallServiceApk()) {
                // On the system-service path the caller's listener is passed straight to the
                // backend method addListener.
                Method method = clazz.getMethod("addListener", CanOperationListener.class);
                method.invoke(owner, canOperationListener);
            } else {
                // The package's listener interface comes from a different class loader, so it is a
                // different class from this app's CanOperationListener and can't accept it
                // directly.
                Class iCanListener = mContext.getClassLoader().loadClass("com.common.sdk.can.CanOperationListener");
                Method method = clazz.getMethod("canRecv", iCanListener);
                // Every call the backend makes on the proxy reaches this handler, which is given
                // mContext and the caller's listener.
                CanOperationListenerHandler canOperationListenerHandler = new CanOperationListenerHandler(mContext, canOperationListener);
                // The proxy is defined in the package's class loader so that it can implement the
                // interface loaded from there.
                Object proxyObject = Proxy.newProxyInstance(mContext.getClassLoader(),
                        new Class[]{iCanListener}, canOperationListenerHandler);
                method.invoke(owner, proxyObject);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // Unlike the int methods, a missing method here only prints a trace, so the caller
            // can't tell registration failed.
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Classifies the backend's exception by its toString text rather than by type, and rethrows it
     * as this package's WrongParamException with the same message; any other exception returns
     * normally.
     */
    private static void throwException(InvocationTargetException e) throws CommonException {
        String res = e.getTargetException().toString();
        if (res.contains("WrongParamException"))
            throw new WrongParamException(e.getTargetException().getMessage());
    }
}
