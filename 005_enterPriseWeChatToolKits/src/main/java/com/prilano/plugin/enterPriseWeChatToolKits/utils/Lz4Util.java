/*
 * Compresses byte arrays with LZ4, either as one raw block or as a framed block stream.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 压缩工具
 */
public class Lz4Util {

    public static byte[] compressedByte(byte[] src) {
        // The raw block does not record the original length, so decompressing it needs that length
        // from elsewhere.
        return LZ4Factory.fastestInstance().fastCompressor().compress(src);
    }

    public static byte[] lz4Compress(byte[] src, int blockSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Data is split into blocks of blockSize bytes; closing the stream flushes the last block
        // before the buffer is read.
        try (LZ4BlockOutputStream lz4 = new LZ4BlockOutputStream(out, blockSize)) {
            lz4.write(src);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
