/*
 * Loads settings once from an XML resource into static maps that the rest of the app reads through
 * the getters. A CONFIG_TAG element picks a branch, and entries are kept only if they sit outside
 * any TAG element or inside the TAG whose name matches that branch. Elements with type="list"
 * collect their ITEM children into listMap, while the other elements become single key-value pairs
 * in configMap. reSetConfigTAG forces another parse with a chosen branch.
 */
package com.pelnotro.mirrorScope.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyConfig {
    protected static final String TAG = MyConfig.class.getSimpleName();
    public static String configName = "config";
    /**
     * Makes init run only once. reSetConfigTAG is the only place that clears it.
     */
    private static boolean is_inited = false;
    private static HashMap<String, String> configMap = new HashMap<String, String>();
    private static HashMap<String, ArrayList<HashMap<String, String>>> listMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
    /**
     * If set, it overrides the CONFIG_TAG value found in the XML. getConfigTAG and reSetConfigTAG
     * both assign it.
     */
    private static String configTAG = null;

    /**
     * 初始化配置文件，仅限本地配置
     */
    @SuppressLint("NewApi")
    public static void init(Context context) {
        // A second call does nothing, so the maps keep what the first parse stored.
        if (context == null || is_inited)
            return;
        is_inited = true;
        int id = context.getResources().getIdentifier(configName, "xml", context.getPackageName());
        // If the resource is missing, only a stack trace is printed and the maps stay as they
        // were.
        if (id == 0) {
            try {
                throw new Exception("res/xml/config.xml not found...", new FileNotFoundException());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String configTag = "", strNode;
            boolean flagTag = false, isConfigInTag = false, isListTag = false, isListItemTag = false;
            String value;
            String currentListTag = "";
            ArrayList<HashMap<String, String>> currentList = null;
            HashMap<String, String> currentItem = null;
            XmlResourceParser xml = context.getResources().getXml(id);
            // Starting at -1 matches no event, so the first pass only advances the parser.
            int eventType = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    strNode = xml.getName();
                    // CONFIG_TAG has to come before any TAG element, because the branch name is
                    // compared when each TAG opens.
                    if (strNode.equalsIgnoreCase("CONFIG_TAG")) {
                        value = xml.getAttributeValue(null, "value");
                        if (configTAG == null) {
                            if (value != null && !"".equals(value.trim())) {
                                configTag = value;
                                configMap.put(strNode, value);
                            }
                        } else {
                            configTag = configTAG;
                            configMap.put(strNode, configTAG);
                        }
                    } else if ((strNode.equalsIgnoreCase("TAG"))) {
                        isConfigInTag = true;
                        value = xml.getAttributeValue(null, "name");
                        // With CONFIG_TAG value "test", only <TAG name="test"> turns on flagTag.
                        // Elements inside other TAGs are skipped until that TAG closes.
                        if (value != null && configTag.equals(value.trim())) {
                            flagTag = true;
                        }
                    } else if (flagTag || !isConfigInTag) {
                        value = xml.getAttributeValue(null, "value");
                        String type = xml.getAttributeValue(null, "type");
                        // A list element registers a new empty list right away, so a list with no
                        // ITEMs still maps to an empty ArrayList.
                        if (type != null && "list".equalsIgnoreCase(type.trim())) {
                            isListTag = true;
                            currentListTag = strNode;
                            currentList = new ArrayList<HashMap<String, String>>();
                            listMap.put(currentListTag, currentList);
                        }
                        if (isListTag) {
                            if (strNode.equalsIgnoreCase("ITEM")) {
                                isListItemTag = true;
                                currentItem = new HashMap<String, String>();
                                currentList.add(currentItem);
                            } else {
                                // Only children inside an open ITEM that have a non-blank value go
                                // into the item map. Each ITEM is a separate map in the list.
                                if (isListItemTag && value != null && !"".equals(value.trim())) {
                                    currentItem.put(strNode, value);
                                }
                            }
                        } else {
                            // Blank or missing values are ignored, and a later element with the
                            // same name overwrites an earlier one.
                            if (value != null && !"".equals(value.trim())) {
                                configMap.put(strNode, value);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    strNode = xml.getName();
                    if (strNode.equalsIgnoreCase("TAG")) {
                        isConfigInTag = false;
                        flagTag = false;
                    } else if (strNode.equalsIgnoreCase(currentListTag)) {
                        isListTag = false;
                    } else {
                        if (isListTag && strNode.equalsIgnoreCase("ITEM")) {
                            isListItemTag = false;
                        }
                    }
                }
                try {
                    eventType = xml.next();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            xml.close();
        }
    }

    public static HashMap<String, String> getConfigMap() {
        return configMap;
    }

    /**
     * 获取配置信息的字符串
     *
     * @param key config中配置的参数
     */
    public static String getConfig(String key) {
        return configMap.get(key);
    }

    /**
     * 获取配置信息的列表
     *
     * @param key config中配置的列表名
     */
    public static ArrayList<HashMap<String, String>> getList(String key) {
        return listMap.get(key);
    }

    /**
     * 获取配置信息的分支
     */
    public static String getConfigTAG() {
        // Also stores the current branch in configTAG, so any later re-parse uses this branch
        // instead of the XML's CONFIG_TAG.
        configTAG = configMap.get("CONFIG_TAG");
        return configTAG;
    }

    /**
     * 重置配置的分支
     */
    public static void reSetConfigTAG(Context context, String configTAG) {
        MyConfig.configTAG = configTAG;
        // The maps are not cleared first, so keys from the earlier parse stay unless the new
        // branch overwrites them.
        MyConfig.is_inited = false;
        init(context);
    }

    /**
     * 根据名称获取链接地址
     *
     * @param name 链接名
     */
    public static String getUrlByName(String name) {
        String hostname = configMap.get("hostname");
        // Joins the "hostname" entry with the named entry. A missing entry becomes the text "null"
        // in the result through string concatenation.
        return hostname + configMap.get(name);
    }

    public static String getShareUrlByName(String name) {
        return configMap.get(name);
    }

    public static String getUrlByHostAndName(String hostName, String name) {
        // Like getUrlByName, but the host entry comes from the key the caller passes instead of
        // "hostname".
        String hostname = configMap.get(hostName);
        return hostname + configMap.get(name);
    }
}
