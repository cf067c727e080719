package com.base.cube.net;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * JsonFileUtils工具类
 */
public class JsonFileUtils {

    /**
     * 读取Json文件内容到json对象
     *
     */
    public static JSONObject readJsonFile(File file) {
        if (file == null)
            return null;

        JSONObject json = null;
        try {
            StringBuffer jsonString = new StringBuffer();
            FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            // Lines are joined without separators, so the line breaks in the file are dropped.
            for (String line = br.readLine(); line != null; line = br
                    .readLine()) {
                jsonString.append(line);
            }
            try {
                // An empty file gives null rather than a parse error.
                if (jsonString.length() > 0)
                    json = new JSONObject(jsonString.toString());
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a missing file or invalid JSON, is printed and null is
            // returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 读取Json文件内容到json对象
     *
     * @param filePath
     *            文件路径
     */
    public static JSONObject readJsonFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return null;
        return readJsonFile(new File(filePath));
    }

    /**
     * 保存Json对象到文件
     *
     */
    public static boolean writeJsonFile(JSONObject json, File file) {
        boolean bRet = false;
        // The bytes use the platform default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(json.toString()
                .getBytes());
        try {

            bRet = copyStreamToFile(in, file);
        } catch (Throwable e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return bRet;
    }

    /**
     * 保存Json对象到文件
     *
     */
    public static boolean writeJsonFile(JSONObject json, String filePath) {
        return writeJsonFile(json, new File(filePath));
    }

    /**
     * 复制数据流到文件
     *
     * @param in
     *            数据源
     * @param file
     *            目标文件
     */
    public static boolean copyStreamToFile(InputStream in, File file) {
        FileOutputStream fileStream = null;
        try {
            // The existing file is deleted first, so no stale content from a longer old file
            // remains.
            if (file.exists())
                file.delete();
            fileStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            // Reading continues until read returns -1. A zero-length read writes nothing and loops
            // again.
            while ((len = in.read(buffer)) >= 0) {
                fileStream.write(buffer, 0, len);
            }
            fileStream.flush();
            // sync forces the data to storage before true is returned.
            fileStream.getFD().sync();
            fileStream.close();
            return true;
        } catch (Throwable e) {
        }
        return false;
    }
}
