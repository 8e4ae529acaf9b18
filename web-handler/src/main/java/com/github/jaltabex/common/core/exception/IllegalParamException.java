/*
 * A CoreException for bad parameters; its only constructor also takes a cause.
 */
package com.github.jaltabex.common.core.exception;

/**
 * 参数错误
 */
public class IllegalParamException extends CoreException {

    public IllegalParamException(Integer code, String msg, Throwable cause) {
        super(code, msg, cause);
    }
}
