/*
 * A runtime exception carrying an integer code. The message is kept both as msg and as the
 * exception's own message.
 */
package com.github.jaltabex.common.core.exception;

import lombok.Getter;

/**
 * 业务异常, 带错误码和提示信息
 */
@Getter
public class CoreException extends RuntimeException {

    private final Integer code;
    private final String msg;

    public CoreException(Integer code, String msg) {
        // No cause.
        this(code, msg, null);
    }

    public CoreException(Integer code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
    }
}
