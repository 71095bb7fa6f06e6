/*
 * Requests a push token from the Honor SDK purely through reflection, so no compile-time
 * dependency on that SDK is needed. It needs the client class present and an app id in manifest
 * meta-data. It then calls getInstance, init and getPushToken, passing a dynamic proxy that
 * forwards results to VendorPushCallback.
 */
package cn.valrorio.common.services

import android.content.Context
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class HonorPushProvider : ReflectiveVendorPushProvider(
    vendor = PushVendor.HONOR,
    manufacturerKeys = listOf("honor"),
    requiredClassNames = listOf("com.hihonor.push.sdk.HonorPushClient"),
) {
    override fun initialize(context: Context, callback: VendorPushCallback) {
        if (!classExists("com.hihonor.push.sdk.HonorPushClient")) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            // The first meta-data key wins; the second is read only when the first is blank.
            val appId = metaDataString(context, "com.hihonor.push.app_id")
                .ifBlank { metaDataString(context, "PUSH_HONOR_APP_ID") }
            if (appId.isBlank()) {
                callback.onError(vendor, "荣耀推送 AppId 未配置")
                return@runProvider
            }
            val clientClass = Class.forName("com.hihonor.push.sdk.HonorPushClient")
            val client = clientClass.getMethod("getInstance").invoke(null)
            // A failure in init is swallowed, so the token request below still runs.
            runCatching {
                clientClass.getMethod(
                    "init",
                    Context::class.java,
                    Boolean::class.javaPrimitiveType,
                ).invoke(client, context, true)
            }
            val callbackClass = Class.forName("com.hihonor.push.sdk.HonorPushCallback")
            // onSuccess forwards its first argument as a token only when it is non-blank;
            // onFailure reports its second argument as the error text; every call returns null.
            val callbackProxy = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method: Method, args: Array<out Any?>? ->
                when (method.name) {
                    "onSuccess" -> (args?.firstOrNull()?.toString()).orEmpty().also { token ->
                        if (token.isNotBlank()) {
                            callback.onToken(vendor, token)
                        }
                    }
                    "onFailure" -> (args?.getOrNull(1)?.toString()).orEmpty().let { error ->
                        callback.onError(vendor, error)
                    }
                }
                null
            }
            clientClass.getMethod("getPushToken", callbackClass).invoke(client, callbackProxy)
        }
    }
}
