/*
 * Holds a file plus a free-form tag and reads the whole file into memory on request. setFile must
 * be called before getFileName or readBytes, since both use the stored file directly; readBytes
 * prints the stack trace and returns null when opening or reading fails.
 */
package com.bravonex.baselib.builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 文件读取
 */
public class FileLoader {
    private File file;
    private String tag;

    public void setFile(File file) {
        this.file = file;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * Copies through a 1024-byte buffer, so a 2500-byte file takes reads of 1024, 1024 and 452
     * bytes before read returns -1; the finally block closes the stream on both paths.
     */
    public byte[] readBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int n;
            while ((n = fis.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
