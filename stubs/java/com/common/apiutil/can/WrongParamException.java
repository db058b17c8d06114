// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.can): a call with a wrong parameter.
package com.common.apiutil.can;

import com.common.apiutil.CommonException;

public class WrongParamException extends CommonException {
    public WrongParamException(String message) {
        super(message);
    }
}
