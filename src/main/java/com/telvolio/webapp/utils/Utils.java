/*
 * Toast, file existence and image type helpers.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * 按文件头判断图片类型
     *
     * @return jpg、png、gif、bmp 或 webp，不是图片时为空字符串
     */
    public static String imgType(String path) {
        // Twelve bytes cover the longest check, WEBP at offset 8.
        byte[] head = new byte[12];
        int length;
        try (InputStream in = new FileInputStream(path)) {
            // A short file fills fewer bytes; an empty one returns -1.
            length = in.read(head);
        } catch (IOException e) {
            return "";
        }
        // ISO-8859-1 maps each byte to the char of the same value, so byte signatures compare as
        // characters.
        String ascii = new String(head, 0, Math.max(length, 0), StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("\u00FF\u00D8\u00FF")) {
            return "jpg";
        } else if (ascii.startsWith("\u0089PNG")) {
            return "png";
        } else if (ascii.startsWith("GIF8")) {
            return "gif";
        } else if (ascii.startsWith("BM")) {
            return "bmp";
        } else if (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8)) {
            return "webp";
        }
        return "";
    }
}
