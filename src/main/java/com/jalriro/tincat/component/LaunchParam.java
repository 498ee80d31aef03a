/*
 * Builds launch parameters and serializes them to a JSON string with fastjson2. Each factory fills
 * only its own action's fields. For example, getOpenUrl("u", true) sets action "OpenUrl", url "u"
 * and urlExternal true, while shortCutType stays null and shortCutId stays 0.
 */
package com.jalriro.tincat.component;

import com.alibaba.fastjson2.JSON;

import java.io.Serializable;

/**
 * 启动参数
 **/
public class LaunchParam implements Serializable {

    public static final String Action_OpenUrl = "OpenUrl";
    public static final String Action_OpenShortCut = "OpenShortCut";

    public static final String ShortCut_Type_QRCode = "qrcode";

    public static final String Intent_Name = "LaunchParam";

    // 操作
    public String action;

    public String url;
    public boolean urlExternal;

    public String shortCutType;
    public long shortCutId;

    public static String getOpenUrl(String url, boolean external) {
        LaunchParam p = new LaunchParam();
        p.action = Action_OpenUrl;
        p.url = url;
        p.urlExternal = external;
        return JSON.toJSONString(p);
    }

    public static String getOpenShortCut(String type, long shortCutId) {
        LaunchParam p = new LaunchParam();
        p.action = Action_OpenShortCut;
        p.shortCutType = type;
        p.shortCutId = shortCutId;
        return JSON.toJSONString(p);
    }
}
