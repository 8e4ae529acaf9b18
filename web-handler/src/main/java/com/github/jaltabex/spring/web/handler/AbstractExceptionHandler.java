/*
 * Turns exceptions escaping Spring MVC controllers into a response body of type R. Each
 * @ExceptionHandler method picks an error code and message, and wrapper then replaces the message
 * with the subclass's friendly text when there is one. toR then builds the result. Subclasses must
 * supply getFriendlyMsgByCode and toR, and may override the default failure enum and the MySQL
 * error-code table. Parameter errors are turned into an IllegalParamException with the
 * ILLEGAL_PARAM code, while database errors get the MYSQL_FAIL code and a message looked up by the
 * vendor error code.
 */
package com.github.jaltabex.spring.web.handler;

import com.github.jaltabex.common.core.enums.CoreExCodeEnum;
import com.github.jaltabex.common.core.enums.KeyValue;
import com.github.jaltabex.common.core.exception.CoreException;
import com.github.jaltabex.common.core.exception.IllegalParamException;
import com.github.jaltabex.common.core.exception.RpcInvokeException;
import com.github.jaltabex.common.support.enums.MysqlErrorCodeEnum;
import com.github.jaltabex.common.support.hibernate.validate.HibValidatorHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.validation.ConstraintViolationException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.exceptions.PersistenceException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 异常处理，将异常信息返回
 *
 */
public abstract class AbstractExceptionHandler<R> {

    /**
     * 根据用户自定义的枚举code，进行提示
     *
     * @param code code
     * @return 根据code找到配置的提示文本
     */
    public abstract String getFriendlyMsgByCode(Comparable<?> code);

    /**
     * Every handler path ends here, and the wrapper it receives already holds the final code and
     * message.
     */
    public abstract R toR(Wrapper<Throwable> wrapper);

    /**
     * 默认的服务错误枚举项，子类可重写
     *
     * @return CoreExCodeEnum
     */
    protected KeyValue<?> defaultFailEnum() {
        return CoreExCodeEnum.FAIL;
    }

    /**
     * MySql服务异常代码
     *
     * @return list
     */
    protected List<KeyValue<Integer>> defaultMysqlFailKVList() {
        return Lists.newArrayList(MysqlErrorCodeEnum.values());
    }

    /**
     * 返回错误结果
     *
     * @param e e
     * @return r
     */
    protected R process(Throwable e) {
        // Starts from defaultFailEnum; a CoreException replaces both values with its own code and
        // message, and any other throwable keeps the defaults.
        Comparable<?> code = this.defaultFailEnum().getCode();
        String msg = this.defaultFailEnum().getDesc();
        if (e instanceof CoreException) {
            code = ((CoreException) e).getCode();
            msg = ((CoreException) e).getMsg();
        }
        return toR(wrapper(code, msg, e));
    }

    protected R process(Comparable<?> code, String msg, Throwable e) {
        // A null code or blank message falls back to CoreExCodeEnum.FAIL, not to defaultFailEnum,
        // so overriding defaultFailEnum does not change this path.
        if (Objects.isNull(code)) {
            code = CoreExCodeEnum.FAIL.getCode();
        }
        if (StringUtils.isBlank(msg)) {
            msg = CoreExCodeEnum.FAIL.getDesc();
        }
        return toR(wrapper(code, msg, e));
    }

    protected R processMysqlException(Exception e) {
        // The code stays MYSQL_FAIL whatever the vendor code is, and only the message can change.
        Integer code = CoreExCodeEnum.MYSQL_FAIL.getCode();
        String msg = CoreExCodeEnum.MYSQL_FAIL.getDesc();
        Integer vendor = loopFindVendorErrorCode(e);
        if (Objects.nonNull(vendor) && Objects.nonNull(defaultMysqlFailKVList())) {
            // The loop does not stop at the first match, so if two entries share a vendor code,
            // the last one with a non-blank description sets the message.
            for (KeyValue<Integer> kv : defaultMysqlFailKVList()) {
                if (Objects.nonNull(kv) && vendor.equals(kv.getCode())) {
                    if (StringUtils.isNotBlank(kv.getDesc())) {
                        msg = kv.getDesc();
                    }
                }
            }
        }
        return toR(wrapper(code, msg, e));
    }

    private Integer loopFindVendorErrorCode(Throwable e) {
        // The depth limit of 100 ends the walk on very long or cyclic cause chains. If no
        // SQLException is found within it, the result is null and the MYSQL_FAIL description is
        // kept.
        int deep = 100;
        while (Objects.nonNull(e) && deep-- > 0 && !(e instanceof SQLException)) {
            e = e.getCause();
        }
        if (e instanceof SQLException) {
            return ((SQLException) e).getErrorCode();
        }
        return null;
    }

    private Wrapper<Throwable> wrapper(Comparable<?> code, String msg, Throwable e) {
        // A non-blank friendly text for the code overrides msg, while the code itself is left
        // unchanged.
        String friendlyMsg = getFriendlyMsgByCode(code);
        Wrapper<Throwable> wrapper;
        if (StringUtils.isNotBlank(friendlyMsg)) {
            wrapper = new Wrapper<>(code, friendlyMsg, e);
        } else {
            wrapper = new Wrapper<>(code, msg, e);
        }
        return wrapper;
    }

    /**
     * Spring chooses the handler whose exception type is closest to the thrown one, so this and
     * the Exception handler only receive what no more specific handler matches.
     */
    @ExceptionHandler(Throwable.class)
    @ResponseBody
    public R throwable(Throwable e) {
        return this.process(e);
    }

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public R exception(Exception e) {
        return this.process(e);
    }

    @ExceptionHandler(CoreException.class)
    @ResponseBody
    public R coreException(CoreException e) {
        return this.process(e);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public R illegalArgumentException(IllegalArgumentException e) {
        // The original exception becomes the cause, and its message becomes the parameter error
        // text.
        return this.process(new IllegalParamException(CoreExCodeEnum.ILLEGAL_PARAM.getCode(), e.getMessage(), e));
    }

    @ExceptionHandler(HttpMessageConversionException.class)
    @ResponseBody
    public R httpMessageConversionException(HttpMessageConversionException e) {
        // Parsing details are replaced by a fixed text meaning "parameter missing or badly
        // formatted".
        String msg = "参数缺失或参数格式错误";
        return this.illegalArgumentException(new IllegalArgumentException(msg, e));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public R constraintViolationException(ConstraintViolationException e) {
        // All constraint messages are joined into one text separated by ";".
        String msg = Joiner.on(";").join(HibValidatorHelper.parseException(e));
        return this.illegalArgumentException(new IllegalArgumentException(msg, e));
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseBody
    public R dataIntegrityViolationException(DataIntegrityViolationException e) {
        return this.processMysqlException(e);
    }

    @ExceptionHandler(PersistenceException.class)
    @ResponseBody
    public R persistenceException(PersistenceException e) {
        return this.processMysqlException(e);
    }

    @ExceptionHandler(RpcInvokeException.class)
    @ResponseBody
    public R rpcInvokeException(RpcInvokeException e) {
        // If the exception carries a null code, the Optional becomes empty and RPC_FAIL's code is
        // used. The message is always RPC_FAIL's description.
        Integer code = Optional.ofNullable(e).map(CoreException::getCode).orElse(CoreExCodeEnum.RPC_FAIL.getCode());
        String msg = CoreExCodeEnum.RPC_FAIL.getDesc();
        return this.process(code, msg, e);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Wrapper<T extends Throwable> {
        /**
         * Holds whatever Comparable code the chosen enum or exception gave, and msg is already the
         * final text after the friendly lookup.
         */
        private Comparable<?> code;
        private String msg;
        private T e;
    }
}
