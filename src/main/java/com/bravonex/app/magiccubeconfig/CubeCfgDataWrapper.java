/*
 * Reads typed values from cloud-delivered JSON configs. Each getter has loadConfigInfo pick one
 * config for a cube, parses that config's content as a JSONObject and converts the entry for the
 * key. The overloads without an id call getConfigs with the fixed first argument 3, while the
 * Integer overloads pass the caller's id. Every getter catches any exception, such as a missing
 * config list or content that fails to parse, and returns the caller's default instead.
 */
package com.bravonex.app.magiccubeconfig;

import com.base.cube.deepcloudconfig.CloudConfigClient;
import com.base.cube.deepcloudconfig.ConfigInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * 使用对应的类型方法来获取具体的类型转化的配置项
 * PS: 出现异常时返回默认值
 */
public class CubeCfgDataWrapper {

  /**
   * Returns defValue both when loading or parsing fails and when the chosen config has no entry
   * for the key. optString is given null as its fallback so that a missing key can be told apart
   * from a value that is present.
   */
  public static String getString(String cubeName, String key, String defValue) {
    String value;
    try {
      ConfigInfo config = loadConfigInfo(cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      value = properties.optString(key, null);
    } catch (Exception e) {
      return defValue;
    }
    if (value == null) {
      return defValue;
    }
    return value;
  }

  /**
   * Works like the overload above but fetches the configs by the caller's cubeId.
   */
  public static String getString(Integer cubeId, String cubeName, String key, String defValue) {
    String value;
    try {
      ConfigInfo config = loadConfigInfo(cubeId, cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      value = properties.optString(key, null);
    } catch (Exception e) {
      return defValue;
    }
    if (value == null) {
      return defValue;
    }
    return value;
  }

  /**
   * A present value counts as true unless it equals "0" ignoring case, so "1" or "yes" give true
   * and "0" gives false; defValue comes back only for a missing key or a failure.
   */
  public static boolean getBoolean(String cubeName, String key, boolean defValue) {
    try {
      ConfigInfo config = loadConfigInfo(cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      String value = properties.optString(key, null);
      if (null == value) {
        return defValue;
      } else {
        return !value.equalsIgnoreCase("0");
      }
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * Returns true only when the stored text equals "true" ignoring case, so "TRUE" gives true and
   * "1" gives false; a missing key or a failure returns defValue.
   */
  public static boolean getBoolean(Integer pid, String cubeName, String key, boolean defValue) {
    try {
      ConfigInfo config = loadConfigInfo(pid, cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      String value = properties.optString(key, null);
      if (null == value) {
        return defValue;
      } else {
        return value.equalsIgnoreCase("true");
      }
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * optInt falls back to defValue when the key is absent or its value can't be read as a number;
   * load and parse errors give the same result through the catch.
   */
  public static int getInt(String cubeName, String key, int defValue) {
    try {
      ConfigInfo config = loadConfigInfo(cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      return properties.optInt(key, defValue);
    } catch (Exception e) {
      return defValue;
    }
  }

  public static int getInt(Integer pid, String cubeName, String key, int defValue) {
    try {
      ConfigInfo config = loadConfigInfo(pid, cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      return properties.optInt(key, defValue);
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * A null or empty list throws "No config". A single config is returned without checking it for
   * the key. Example with several: [A without key, B with key, C with key] gives B, and [A, B]
   * with neither gives A. Content that fails to parse during the scan throws, and the getters turn
   * that into their default.
   */
  private static ConfigInfo loadConfigInfo(String cubeName, String key)
      throws Exception {
    List<ConfigInfo> configInfos = CloudConfigClient.getInstance().getConfigs(
        3, cubeName);
    ConfigInfo resultConfigInfo;
    if (null == configInfos) {
      throw new Exception("No config");
    }
    if (configInfos.size() > 0) {
      resultConfigInfo = configInfos.get(0);
      // with several configs, prefer the first one that contains the key
      if (configInfos.size() > 1) {
        for (ConfigInfo temp : configInfos) {
          JSONObject properties;
          properties = new JSONObject(temp.getContent());
          if (properties.has(key)) {
            resultConfigInfo = temp;
            break;
          }
        }
      }
      return resultConfigInfo;
    }
    throw new Exception("No config");
  }

  /**
   * Uses the same selection rules as the overload above, but the list comes from productID instead
   * of the fixed 3.
   */
  private static ConfigInfo loadConfigInfo(Integer productID, String cubeName, String key)
      throws Exception {
    List<ConfigInfo> configInfos = CloudConfigClient.getInstance().getConfigs(
        productID, cubeName);
    ConfigInfo resultConfigInfo;
    if (null == configInfos) {
      throw new Exception("No config");
    }
    if (configInfos.size() > 0) {
      resultConfigInfo = configInfos.get(0);
      // with several configs, prefer the first one that contains the key
      if (configInfos.size() > 1) {
        for (ConfigInfo temp : configInfos) {
          JSONObject properties;
          properties = new JSONObject(temp.getContent());
          if (properties.has(key)) {
            resultConfigInfo = temp;
            break;
          }
        }
      }
      return resultConfigInfo;
    }
    throw new Exception("No config");
  }

  /**
   * optLong follows the same fallback as getInt and returns defValue for a missing or non-numeric
   * entry.
   */
  public static long getLong(String cubeName, String key, long defValue) {
    try {
      ConfigInfo config = loadConfigInfo(cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      return properties.optLong(key, defValue);
    } catch (Exception e) {
      return defValue;
    }
  }

  public static long getLong(Integer pid, String cubeName, String key, long defValue) {
    try {
      ConfigInfo config = loadConfigInfo(pid, cubeName, key);
      JSONObject properties;
      properties = new JSONObject(config.getContent());
      return properties.optLong(key, defValue);
    } catch (Exception e) {
      return defValue;
    }
  }
}
