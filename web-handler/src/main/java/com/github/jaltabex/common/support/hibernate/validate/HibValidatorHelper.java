/*
 * A static utility that flattens a ConstraintViolationException into the list of its violation
 * messages.
 */
package com.github.jaltabex.common.support.hibernate.validate;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

/**
 * 校验异常的解析
 */
public final class HibValidatorHelper {

    /**
     * The private constructor blocks instantiation.
     */
    private HibValidatorHelper() {
    }

    /**
     * @param e 校验异常
     * @return 每个校验失败项的提示信息
     */
    public static List<String> parseException(ConstraintViolationException e) {
        // Follows the set's iteration order, which is not fixed. It keeps equal messages from
        // different violations and gives an empty list when there are no violations.
        return e.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .collect(Collectors.toList());
    }
}
