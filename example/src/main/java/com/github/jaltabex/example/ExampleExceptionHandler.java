/*
 * Turns each exception that the base handler catches into a JSON body with code and msg fields,
 * and supplies a friendly message for the item-not-found code.
 */
package com.github.jaltabex.example;

import com.github.jaltabex.spring.web.handler.AbstractExceptionHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers every exception with {"code": ..., "msg": ...}.
 */
@RestControllerAdvice
public class ExampleExceptionHandler extends AbstractExceptionHandler<Map<String, Object>> {

    /**
     * A singleton map holds one entry, so any other code looks up null here.
     */
    private static final Map<Comparable<?>, String> FRIENDLY_MSGS =
            Collections.singletonMap(ItemController.ITEM_NOT_FOUND, "商品不存在");

    @Override
    public String getFriendlyMsgByCode(Comparable<?> code) {
        return FRIENDLY_MSGS.get(code);
    }

    @Override
    public Map<String, Object> toR(Wrapper<Throwable> wrapper) {
        // A linked map keeps code before msg in the serialized body.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", wrapper.getCode());
        r.put("msg", wrapper.getMsg());
        return r;
    }
}
