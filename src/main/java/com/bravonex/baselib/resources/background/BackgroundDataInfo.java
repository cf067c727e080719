/*
 * Holds the version read from a background pack's JSON info file; loadFromDir fills it with Gson
 * and toString prints it.
 */
package com.bravonex.baselib.resources.background;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.io.FileReader;

public class BackgroundDataInfo {
    @SerializedName("version")
    @Expose
    private String version;

    /**
     * 从目录下读取背景包信息文件，并转换为对应 Java 对象
     *
     * @param dataDir 背景包信息的存储目录
     * @return 背景包信息的 Java 对象
     */
    public static BackgroundDataInfo loadFromDir(String dataDir) {
        try {
            // get background data info
            File dataFile = new File(dataDir + "data");
            // The path is plain concatenation, so dataDir must end with a separator: "/x/bg/"
            // gives "/x/bg/data", while "/x/bg" looks for "/x/bgdata".
            if (dataFile.exists()) {
                Gson gson = new Gson();
                return gson.fromJson(new JsonReader(new FileReader(dataFile)), new TypeToken<BackgroundDataInfo>() {
                }.getType());
            } else {
                AppLog.debug("data file does not exist!");
            }
        } catch (Exception e) {
            // A missing file or any read or parse error returns null, so callers must check for
            // null.
            AppLog.debug("Failed to retrieve background data info!");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(" version=").append(version);

        // Produces text such as "{ version=1.0 }".
        return "{" + sb.toString() + " }";
    }
}
