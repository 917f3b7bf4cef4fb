/*
 * Catches any Exception escaping a Spring controller and logs it with a localized prefix. It
 * writes back a JSON string whose status field is the text "500". The msg field carries the
 * exception's message, or a localized unknown-error text when that message is null.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 全局异常捕捉
 */
@ControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = Logger.getLogger(GlobalExceptionHandler.class);

    @ResponseBody
    @ExceptionHandler(value = Exception.class)
    public String handle(Exception e) throws JSONException {
        log.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.GlobalExceptionHandler.handle")+"：", e);
        // A null message would otherwise give a "msg" entry with no usable text, so the localized
        // fallback is used instead.
        if (e.getMessage() != null){
            return new JSONObject().put("status", "500")
                    .put("msg", e.getMessage()).toString();

        }else {
            return new JSONObject().put("status", "500")
                    .put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.unknownError") + "！").toString();

        }
    }
}
