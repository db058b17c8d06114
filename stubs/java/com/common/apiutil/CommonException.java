// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil): the error its device calls throw.
package com.common.apiutil;

public class CommonException extends Exception {
    public CommonException() {
    }

    public CommonException(String message) {
        super(message);
    }
}
