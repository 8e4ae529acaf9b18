package com.github.jaltabex.common.core.enums;

/**
 * 枚举项: 编码与描述
 *
 * @param <K> 编码类型
 */
public interface KeyValue<K extends Comparable<?>> {

    K getCode();

    String getDesc();
}
