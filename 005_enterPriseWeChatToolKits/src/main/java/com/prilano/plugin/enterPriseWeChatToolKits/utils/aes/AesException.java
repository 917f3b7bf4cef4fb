/*
 * Checked exception that carries one of the numeric codes below, which WXBizMsgCrypt throws for
 * signature, XML, key, receiver-id and AES failures.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.aes;

/**
 * 企业微信回调消息加解密的错误
 */
public class AesException extends Exception {

    public static final int ValidateSignatureError = -40001;
    public static final int ParseXmlError = -40002;
    public static final int ComputeSignatureError = -40003;
    public static final int IllegalAesKey = -40004;
    public static final int ValidateCorpidError = -40005;
    public static final int EncryptAESError = -40006;
    public static final int DecryptAESError = -40007;

    private final int code;

    /**
     * The code is put into the message and kept for getCode, so callers can tell the failures
     * apart.
     */
    public AesException(int code) {
        super("wechat callback crypto error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
