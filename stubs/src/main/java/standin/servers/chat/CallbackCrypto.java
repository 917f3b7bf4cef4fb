package standin.servers.chat;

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
 * Stand-in for the chat service's side of the call-back encryption: AES-256-CBC with the app's EncodingAESKey
 * (IV = first 16 key bytes, PKCS#7 to 32 bytes) over random(16) + length(4) + message + corp id; SHA1 signature over
 * the sorted token, timestamp, nonce and cipher text.
 */
public class CallbackCrypto {

    private final String token;
    private final byte[] key;
    private final String corpId;

    public CallbackCrypto(String token, String encodingAesKey, String corpId) {
        this.token = token;
        this.key = Base64.getDecoder().decode(encodingAesKey + "=");
        this.corpId = corpId;
    }

    public String sign(String timestamp, String nonce, String encrypted) throws Exception {
        String[] parts = {token, timestamp, nonce, encrypted};
        Arrays.sort(parts);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public String encrypt(String text) throws Exception {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] id = corpId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + id.length;
        int pad = 32 - length % 32;
        ByteBuffer buffer = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        buffer.put(random).putInt(msg.length).put(msg).put(id);
        while (buffer.hasRemaining()) {
            buffer.put((byte) pad);
        }
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
    }

    public String decrypt(String encrypted) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted));
        ByteBuffer buffer = ByteBuffer.wrap(plain, 16, plain.length - 16 - plain[plain.length - 1]);
        byte[] msg = new byte[buffer.getInt()];
        buffer.get(msg);
        byte[] id = new byte[buffer.remaining()];
        buffer.get(id);
        if (!corpId.equals(new String(id, StandardCharsets.UTF_8))) {
            throw new IllegalStateException("reply for another corp");
        }
        return new String(msg, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
        return cipher;
    }
}
