/*
 * Pairs five MySQL vendor error numbers with messages. A number outside this set has no entry
 * here.
 */
package com.github.jaltabex.common.support.enums;

import com.github.jaltabex.common.core.enums.KeyValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * MySql 的厂商错误码 (SQLException.getErrorCode())
 */
@Getter
@AllArgsConstructor
public enum MysqlErrorCodeEnum implements KeyValue<Integer> {

    COLUMN_CANNOT_BE_NULL(1048, "必填字段不能为空"),
    /**
     * The error raised when a unique key is violated.
     */
    DUPLICATE_ENTRY(1062, "数据已存在, 请勿重复提交"),
    DATA_TOO_LONG(1406, "字段内容超出长度限制"),
    ROW_IS_REFERENCED(1451, "数据正被其他数据引用, 不能删除或修改"),
    NO_REFERENCED_ROW(1452, "关联的数据不存在");

    private final Integer code;
    private final String desc;
}
