// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.can): forwards the calls that the device
// service makes on its own listener type to the caller's CanOperationListener, by method name.
package com.common.apiutil.can;

import android.content.Context;

import com.common.callback.IDecodeReaderListenerHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CanOperationListenerHandler implements InvocationHandler {
    private final CanOperationListener listener;

    public CanOperationListenerHandler(Context context, CanOperationListener listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return IDecodeReaderListenerHandler.forward(listener, method, args);
    }
}
