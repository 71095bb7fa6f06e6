/*
 * Exposes Weex JS-callable methods that forward to the static AppLog SDK. init reads appID and
 * channel from the options, builds an InitConfig and starts AppLog. The register, purchase and
 * user-ID methods then report events or set or clear the user identity. Each method that takes a
 * callback answers with a map of "status" (ok or fail) and "msg". The module keeps no state of its
 * own.
 */
package cn.valrorio.tg_oceanengine;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class OceanEngineWXModule extends WXSDKEngine.DestroyableModule {

    @JSMethod(uiThread = false)
    public void init(JSONObject options, JSCallback callback) {
        // When the context is not an Activity, the method returns without starting AppLog or
        // invoking the callback.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String appID = null;
            String channel = null;
            if (options.containsKey("appID")) {
                appID = options.getString("appID");
            }
            if (options.containsKey("channel")) {
                channel = options.getString("channel");
            }
            // Only a missing appID fails. A missing channel becomes an empty string on the next
            // step, so {"appID":"123"} yields InitConfig("123", "").
            if (appID == null) {
                if (callback != null) {
                    Map<String, Object> returnMsg = new HashMap<>();
                    returnMsg.put("status", "fail");
                    returnMsg.put("msg", "appID错误");
                    callback.invoke(returnMsg);
                }
                return;
            }
            InitConfig config = new InitConfig(appID, channel == null ? "" : channel);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            // SDK logging is switched off before AppLog.init is called.
            AppLog.setEnableLog(false);
            AppLog.init(mWXSDKInstance.getContext(), config);
            if (callback != null) {
                Map<String, Object> returnMsg = new HashMap<>();
                returnMsg.put("status", "ok");
                returnMsg.put("msg", "巨量引擎推广平台初始成功！");
                callback.invoke(returnMsg);
                // The console line prints only when a callback was supplied.
                System.out.println("巨量引擎推广平台初始成功！");
            }
        }


    }

    @JSMethod(uiThread = false)
    public void uregister(JSCallback callback) {
        // Sends one register event per call, always with channel "wechat" and success true.
        GameReportHelper.onEventRegister("wechat", true);
        if (callback != null) {
            Map<String, Object> returnMsg = new HashMap<>();
            returnMsg.put("status", "ok");
            returnMsg.put("msg", "巨量引擎推广平台注册成功！");
            callback.invoke(returnMsg);
            System.out.println("巨量引擎推广平台注册成功");
        }
    }

    @JSMethod(uiThread = false)
    public void purchase(JSONObject options, JSCallback callback) {
        // Sends one purchase event per call with constant arguments.
        GameReportHelper.onEventPurchase("gift", "flower", "008", 1, "wechat", "¥", true, 1);
        if (callback != null) {
            Map<String, Object> returnMsg = new HashMap<>();
            returnMsg.put("status", "ok");
            returnMsg.put("msg", "购买道具成功！");
            callback.invoke(returnMsg);
            System.out.println("购买道具成功！");
        }
    }

    @JSMethod(uiThread = false)
    public void setCurrentUserUniqueID(JSONObject options, JSCallback callback) {
        // Only the key's presence is checked, so a key mapped to null still takes the ok path and
        // passes null on.
        if (options.containsKey("userId")) {
            AppLog.setUserUniqueID(options.getString("userId"));
            if (callback != null) {
                Map<String, Object> returnMsg = new HashMap<>();
                returnMsg.put("status", "ok");
                returnMsg.put("msg", "设置用户唯一标识！");
                callback.invoke(returnMsg);
                System.out.println("设置用户唯一标识！");
            }
        } else {
            if (callback != null) {
                Map<String, Object> returnMsg = new HashMap<>();
                returnMsg.put("status", "fail");
                returnMsg.put("msg", "userId错误");
                callback.invoke(returnMsg);
                System.out.println("userId错误");
            }
        }
    }

    @JSMethod(uiThread = false)
    public void clearUserUniqueID() {
        // Passing null clears the ID; this method reports nothing back to JS.
        AppLog.setUserUniqueID(null);
    }


    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
