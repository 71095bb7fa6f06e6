/*
 * Fetches a Huawei push token through reflection on HmsInstanceId when that class is present. It
 * reads the app id from manifest meta-data and reports the result through VendorPushCallback.
 */
package cn.valrorio.common.services

import android.content.Context

internal class HuaweiPushProvider : ReflectiveVendorPushProvider(
    vendor = PushVendor.HUAWEI,
    manufacturerKeys = listOf("huawei"),
    requiredClassNames = listOf("com.huawei.hms.aaid.HmsInstanceId"),
) {
    override fun initialize(context: Context, callback: VendorPushCallback) {
        if (!classExists("com.huawei.hms.aaid.HmsInstanceId")) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            // A leading appid= is stripped from the first key's value; the fallback key is read
            // only when the result is blank.
            val appId = metaDataString(context, "com.huawei.hms.client.appid")
                .removePrefix("appid=")
                .ifBlank { metaDataString(context, "PUSH_HUAWEI_APP_ID") }
            // Only the first four characters of the app id are logged.
            logger.info(
                "[PushService] huawei getToken start",
                "appId=${appId.take(4)}***",
            )
            if (appId.isBlank()) {
                callback.onError(vendor, "华为推送 AppId 未配置")
                return@runProvider
            }
            val instanceClass = Class.forName("com.huawei.hms.aaid.HmsInstanceId")
            val instance = instanceClass.getMethod("getInstance", Context::class.java).invoke(null, context)
            // getToken runs synchronously with the app id and the HCM scope; a non-String result
            // counts as blank.
            val token = instanceClass
                .getMethod("getToken", String::class.java, String::class.java)
                .invoke(instance, appId, "HCM") as? String
            if (!token.isNullOrBlank()) {
                callback.onToken(vendor, token)
            } else {
                // 同步 getToken 返回空时，token 会通过 onNewToken 回调异步下发
                callback.onError(vendor, "华为 getToken 同步返回空，等待 onNewToken 回调")
            }
        }
    }
}
