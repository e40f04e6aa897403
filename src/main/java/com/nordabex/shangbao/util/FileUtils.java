/*
 * Reads and writes whole UTF-8 text files. readAll pulls any stream fully into memory, and
 * NetUtilExtras also uses it for response bodies.
 */
package com.nordabex.shangbao.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * UTF-8 文本文件读写
 */
public class FileUtils {

    public static String readTextFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The stream is closed even when reading or decoding fails.
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * 目录不存在时先创建
     */
    public static void writeTextFile(File dir, File file, String data) throws IOException {
        // Throws IOException when dir is missing and cannot be made; an existing file is truncated
        // and replaced.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("mkdirs " + dir + " failed");
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads 4096-byte chunks until end of stream, so a stream that never ends keeps it
        // waiting; the caller closes the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
