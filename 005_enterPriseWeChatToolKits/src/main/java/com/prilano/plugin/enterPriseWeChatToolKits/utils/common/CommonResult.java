/*
 * Builds response bodies: success sets code 200, the message "success" and the data, while failed
 * sets code 500 and the given message and leaves data null.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.common;

import lombok.Data;

/**
 * 通用返回结果
 */
@Data
public class CommonResult<T> {
    private long code;
    private String message;
    private T data;

    public static <T> CommonResult<T> success(T data) {
        CommonResult<T> result = new CommonResult<>();
        result.code = 200;
        result.message = "success";
        result.data = data;
        return result;
    }

    public static <T> CommonResult<T> failed(String message) {
        CommonResult<T> result = new CommonResult<>();
        result.code = 500;
        result.message = message;
        return result;
    }
}
