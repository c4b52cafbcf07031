/*
 * Static helpers for zero-terminated byte buffers, plus a loader that reads a whole Android asset
 * into a byte array. The copy and clear helpers index from zero and check no bounds, so callers
 * must size the arrays.
 */
package org.fensalin.MoshiachDayByDay;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {
    /**
     * Counts the bytes before the first zero; the array must contain a zero byte, or indexing runs
     * past the end and throws.
     */
    public static int cStringLength(byte[] arr) {
        int i = 0;
        while (arr[i] != 0) {
            i++;
        }
        return i;
    }

    public static void clearBytes(byte[] arr, int len) {
        while (len > 0) {
            len--;
            arr[len] = 0;
        }
    }

    public static void copyBackward(byte[] arr, int offset, byte[] src, int len) {
        // Copies src[0..len) into arr starting at offset, working from the last byte down to the
        // first.
        while (--len >= 0) {
            arr[offset + len] = src[len];
        }
    }

    public static void copyRange(byte[] arr, byte[] src, int offset, int len) {
        for (int k = 0; k < len; k++) {
            arr[k] = src[offset + k];
        }
    }

    public static byte[] readAsset(AssetManager assets, String file) {
        InputStream stream = null;
        byte[] data = null;
        try {
            stream = assets.open(file);
            if (stream == null) {
                return null;
            }
            // Skipping up to Integer.MAX_VALUE measures the asset's length, which spends the
            // stream, so it is reopened below to read the bytes; a zero-length asset leaves data
            // null.
            long size = stream.skip(Integer.MAX_VALUE);
            if (size > 0) {
                stream.close();
                stream = assets.open(file);
                if (stream == null) {
                    return null;
                }
                data = new byte[(int) size];
                // A single read may return fewer bytes than requested: read until the buffer is
                // full; nothing read at all is treated as failure.
                int got = 0;
                int n;
                while (got < data.length && (n = stream.read(data, got, data.length - got)) > 0) {
                    got += n;
                }
                if (got <= 0) {
                    data = null;
                }
            }
            stream.close();
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            data = null;
        }
        return data;
    }
}
