/*
 * General error codes, each with a default description shown to users, for use by the exception
 * handler and its tests.
 */
package com.github.jaltabex.common.core.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 通用的服务错误码
 */
@Getter
@AllArgsConstructor
public enum CoreExCodeEnum implements KeyValue<Integer> {

    ILLEGAL_PARAM(400, "参数错误"),
    FAIL(500, "服务异常, 请稍后重试"),
    MYSQL_FAIL(501, "数据库操作失败"),
    RPC_FAIL(502, "远程服务调用失败");

    private final Integer code;
    private final String desc;
}
