/*
 * Reads a raw resource into memory in 4 KB chunks and decodes the whole byte array as UTF-8 at
 * once, so a multi-byte character split across chunks still decodes; the stream is closed even
 * when a read fails, and IOException goes to the caller.
 */
package com.appyet.context;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a shipped res/raw file as UTF-8 text.
 */
public final class RawResources {

    private RawResources() {
    }

    public static String readText(Context context, int rawResId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
