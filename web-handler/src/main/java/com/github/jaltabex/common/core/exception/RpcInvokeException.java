/*
 * A CoreException for failed remote calls; the code may be null.
 */
package com.github.jaltabex.common.core.exception;

/**
 * 远程服务调用失败
 */
public class RpcInvokeException extends CoreException {

    public RpcInvokeException(Integer code, String msg) {
        super(code, msg);
    }
}
