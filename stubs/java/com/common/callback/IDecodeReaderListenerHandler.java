// Stand-in for the Telpo T20/T10 device SDK (com.common.callback): forwards the calls that the device
// service makes on its own reader-listener type to the caller's IDecodeReaderListener.
package com.common.callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IDecodeReaderListenerHandler implements InvocationHandler {
    private final IDecodeReaderListener listener;

    public IDecodeReaderListenerHandler(IDecodeReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof byte[]) {
                    listener.onReceiveData((byte[]) arg);
                    return null;
                }
            }
        }
        return forward(listener, method, args);
    }

    /** Calls the target's public method of the same name and argument count, if it has one. */
    public static Object forward(Object target, Method method, Object[] args) throws Exception {
        int count = args == null ? 0 : args.length;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method.getName()) && m.getParameterCount() == count) {
                return m.invoke(target, args);
            }
        }
        return null;
    }
}
