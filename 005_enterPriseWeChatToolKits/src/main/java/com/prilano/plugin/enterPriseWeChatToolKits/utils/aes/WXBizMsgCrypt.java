/*
 * Verifies and decrypts incoming callback messages and encrypts replies. VerifyURL and DecryptMsg
 * check the signature before decrypting anything. EncryptMsg encrypts, then signs and wraps the
 * result in reply XML. Each instance holds the token, the decoded key and the expected receiver
 * id, and builds a new cipher for every operation.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.aes;

import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 企业微信回调消息的加解密：AES-256-CBC（密钥为 EncodingAESKey 的 Base64 解码，IV 为密钥前 16 字节，PKCS#7 补位到 32 字节），
 * 明文为 16 字节随机串 + 4 字节消息长度 + 消息 + CorpID；签名为 token、timestamp、nonce、密文排序拼接后的 SHA1。
 */
public class WXBizMsgCrypt {

    private static final int BLOCK_SIZE = 32;

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        // 43 Base64 characters plus "=" decode to 32 bytes: 44 characters make 33 bytes, less one
        // for the padding, which is an AES-256 key. Any other length throws IllegalAesKey.
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.IllegalAesKey);
        }
        this.token = token;
        this.receiveId = receiveId;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
    }

    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        // The signature is computed over echoStr itself; the decrypted echo string is returned.
        verify(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    public String DecryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
        String encrypt = WebUtils.resolvingXml(postData, "Encrypt");
        // A missing Encrypt element comes back from resolvingXml as "", which is reported as
        // ParseXmlError.
        if ("".equals(encrypt)) {
            throw new AesException(AesException.ParseXmlError);
        }
        verify(msgSignature, timeStamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    public String EncryptMsg(String replyMsg, String timeStamp, String nonce) throws AesException {
        if (timeStamp == null || "".equals(timeStamp)) {
            // An empty timestamp is replaced by the current time in seconds.
            timeStamp = Long.toString(System.currentTimeMillis() / 1000);
        }
        String encrypt = encrypt(replyMsg);
        return "<xml><Encrypt><![CDATA[" + encrypt + "]]></Encrypt><MsgSignature><![CDATA[" + signature(timeStamp, nonce, encrypt)
                + "]]></MsgSignature><TimeStamp>" + timeStamp + "</TimeStamp><Nonce><![CDATA[" + nonce + "]]></Nonce></xml>";
    }

    private void verify(String msgSignature, String timeStamp, String nonce, String encrypt) throws AesException {
        // A null msgSignature simply fails to match and gives ValidateSignatureError.
        if (!signature(timeStamp, nonce, encrypt).equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError);
        }
    }

    private String signature(String timeStamp, String nonce, String encrypt) throws AesException {
        try {
            String[] parts = {token, timeStamp, nonce, encrypt};
            // The four parts are sorted as strings before joining, e.g. "tok", "123", "n", "enc"
            // become "123encntok".
            Arrays.sort(parts);
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Yields 40 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AesException(AesException.ComputeSignatureError);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        // NoPadding, because encrypt and decrypt add and remove the 32-byte padding themselves.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is the first 16 bytes of the key, the same for every message.
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
        return cipher;
    }

    private String encrypt(String text) throws AesException {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] id = receiveId.getBytes(StandardCharsets.UTF_8);
        int length = 16 + 4 + msg.length + id.length;
        // pad is always 1 to 32; a length that is already a multiple of 32 gets a full 32. For
        // 16+4+10+8 = 38 bytes, 38 % 32 = 6, so pad = 26 and the buffer holds 64 bytes.
        int pad = BLOCK_SIZE - length % BLOCK_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // putInt writes the length big-endian, ByteBuffer's default order.
        buffer.put(random).putInt(msg.length).put(msg).put(id);
        while (buffer.hasRemaining()) {
            // Every padding byte holds the pad count.
            buffer.put((byte) pad);
        }
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
        } catch (Exception e) {
            throw new AesException(AesException.EncryptAESError);
        }
    }

    private String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            // Bad Base64, or data that is not a whole number of 16-byte blocks, becomes
            // DecryptAESError.
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
        } catch (Exception e) {
            throw new AesException(AesException.DecryptAESError);
        }
        // The last byte gives the padding count; values outside 1 to 32, including bytes read as
        // negative, mean no padding is removed.
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > BLOCK_SIZE) {
            pad = 0;
        }
        // The buffer's limit excludes the padding, and position 16 skips the random prefix.
        ByteBuffer buffer = ByteBuffer.wrap(plain, 0, plain.length - pad);
        buffer.position(16);
        int msgLength = buffer.getInt();
        // A negative length, or one longer than what is left, is rejected before any copy.
        if (msgLength < 0 || msgLength > buffer.remaining()) {
            throw new AesException(AesException.DecryptAESError);
        }
        byte[] msg = new byte[msgLength];
        buffer.get(msg);
        byte[] id = new byte[buffer.remaining()];
        buffer.get(id);
        // Whatever follows the message must equal receiveId exactly.
        if (!new String(id, StandardCharsets.UTF_8).equals(receiveId)) {
            throw new AesException(AesException.ValidateCorpidError);
        }
        return new String(msg, StandardCharsets.UTF_8);
    }
}
