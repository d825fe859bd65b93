/*
 * Turns any exception thrown by a controller into an HTTP 500 response whose JSON body holds only
 * the exception message, so the validation errors thrown by the key-generation controllers reach
 * the caller as `{errorMsg: ...}`.
 */
package com.evrifen.antchain.baas;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 全局异常处理，返回错误信息
 * example:
 * 500:http code,服务器内部错误
 * {errorMsg:异常信息}
 */
@ControllerAdvice
public class DefaultExceptionHandler {

    /**
     * Declared but not used by the handler below; exceptions are returned to the caller without
     * being logged.
     */
    public static final Logger logger = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    /**
     * 异常处理，返回500和异常信息
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Map defaultHandle(HttpServletRequest req, Exception e, HttpServletResponse response){
        // Status is set on the response directly, so every exception type, including
        // NullPointerException from a null request parameter, maps to 500.
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        Map<String, Object> res = new HashMap<>();
        // A null message (common for NullPointerException) gives `{"errorMsg": null}`.
        res.put("errorMsg", e.getMessage());
        return res;
    }

}
