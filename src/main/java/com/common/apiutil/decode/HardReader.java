/*
 * Drives a hardware reader by loading a reader class from the service package's code and invoking
 * its methods by reflection. clazz, owner and mContext are static, so each construction replaces
 * the backend for every HardReader, and the static powerOn and powerOff act on whichever object
 * was constructed last. A constructor must run first, or each call lands in the
 * NullPointerException branch and returns false or -1. Listeners are bridged with a dynamic proxy
 * of the backend's listener interface, built from the caller's IDecodeReaderListener.
 */
package com.common.apiutil.decode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IDecodeReaderListener;
import com.common.callback.IDecodeReaderListenerHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

public class HardReader {

    /**
     * Static, so they are shared by every HardReader and overwritten by each constructor call.
     */
    private static Class clazz;
    private static Object owner;
    private static Context mContext;

    /**
     * Builds the backend object through whichever constructor the loop below picks, passing it the
     * handler.
     */
    public HardReader(Context context, Handler handler) {

        SystemUtil.releaseReflectionLimit();
        try {
            // Only the preinstalled system package is trusted to run its code in this process.
            if ((context.getPackageManager().getApplicationInfo("com.common.service", 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                throw new PackageManager.NameNotFoundException("com.common.service");
            mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // Both constructors require this exact class in the service package; if it is missing,
            // only a trace is printed and clazz stays null.
            clazz = mContext.getClassLoader().loadClass("com.telpo.tps550.api.hardreader.HardReader");

            // pick the constructor that takes a single argument (the handler)
            Constructor[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            // The loop stops at the first constructor with exactly one parameter; if no
            // constructor has one, the last constructor in the array stays selected.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                Type[] ptypes = constructor.getGenericParameterTypes();
                if (ptypes.length == 1)
                    break;
            }
            // Checked failures from the backend constructor are only printed, leaving owner from
            // any earlier instance in place.
            owner = constructor.newInstance(handler);

        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {//包名没有找到
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造函数
     */
    public HardReader(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // Only the preinstalled system package is trusted to run its code in this process.
            if ((context.getPackageManager().getApplicationInfo("com.common.service", 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                throw new PackageManager.NameNotFoundException("com.common.service");
            mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            clazz = mContext.getClassLoader().loadClass("com.telpo.tps550.api.hardreader.HardReader");
            // Requires the backend class to have an accessible no-argument constructor.
            owner = clazz.newInstance();

        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {//包名没有找到
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
    }

    /**
     * 打开hard reader
     */
    public void open(int baud) throws CommonException {
        try {
            Method method = clazz.getMethod("open", int.class);
            // The baud value is forwarded unchanged.
            method.invoke(owner, baud);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // A target that throws becomes a new CommonException that does not carry the target's
            // exception. Other failures are only printed, so returning normally doesn't prove the
            // reader opened.
            throw new CommonException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
    }

    /**
     * 关闭hard reader
     */
    public void close() throws CommonException {
        try {
            Method method = clazz.getMethod("close");
            method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throw new CommonException();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
    }

    /**
     * 获取读取到的数据
     */
    public int get(byte[] buffer) {
        try {
            Method method = clazz.getMethod("get", byte[].class);
            // The buffer is passed to the backend as is, and the backend's int result is returned;
            // -1 covers every failure below.
            return ((int) method.invoke(owner, buffer));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * power on hard reader
     *
     * @return boolean
     */
    public static boolean powerOn() {
        try {
            Method method = clazz.getMethod("powerOn");
            // Uses the static owner set by the most recent constructor; false also results when no
            // constructor has succeeded.
            return ((boolean) method.invoke(owner));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * power off hard reader
     *
     * @return boolean
     */
    public static boolean powerOff() {
        try {
            Method method = clazz.getMethod("powerOff");
            return ((boolean) method.invoke(owner));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * hard reader listener
     */
    public void setHardReaderListener(final IDecodeReaderListener listener) {

        try {
            // The backend's listener interface must come from the package's class loader, since
            // the caller's IDecodeReaderListener is a different type.
            Class iHardReaderListener = mContext.getClassLoader().loadClass("com.telpo.tps550.api.hardreader.HardReaderListener");
            Method method = clazz.getMethod("setHardReaderListener", iHardReaderListener);

            // Each callback the backend makes on the proxy is routed to this handler, which is
            // given the caller's listener.
            IDecodeReaderListenerHandler iDecodeReaderListenerHandler = new IDecodeReaderListenerHandler(listener);
            // Defined in the package's class loader so the proxy can implement the interface
            // loaded from there.
            Object proxyObject = Proxy.newProxyInstance(mContext.getClassLoader(),
                    new Class[]{iHardReaderListener}, iDecodeReaderListenerHandler);

            method.invoke(owner, proxyObject);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException ex = new NoClassObjectsException();
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
