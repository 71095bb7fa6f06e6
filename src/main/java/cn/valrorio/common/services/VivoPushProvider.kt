/*
 * Starts vivo push registration through reflection, so there is no compile-time reference to the
 * SDK, and reports the registration id to the callback. initialize reads the app id and key from
 * manifest metadata, gets the PushClient instance for the context, calls its initialize, then
 * turnOnPush with a dynamic proxy listener. The id can reach onToken twice: once from the listener
 * when it sees state 0, and once from the synchronous getRegId read right after turnOnPush.
 * Callers of onToken must therefore tolerate duplicates.
 */
package cn.valrorio.common.services

import android.content.Context
import java.lang.reflect.Proxy

internal class VivoPushProvider : ReflectiveVendorPushProvider(
    PushVendor.VIVO,
    listOf("vivo", "iqoo"),
    listOf("com.vivo.push.PushClient"),
) {
    override fun initialize(context: Context, callback: VendorPushCallback) {
        // When the SDK class is absent, the callback is told through notifyMissingSdk and none of
        // the reflection below runs.
        if (!classExists("com.vivo.push.PushClient")) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            // Each credential prefers the PUSH_VIVO_ key and reads the SDK's own metadata key only
            // when the first is blank.
            val appId = metaDataString(context, "PUSH_VIVO_APP_ID").ifBlank {
                metaDataString(context, "com.vivo.push.app_id")
            }
            val apiKey = metaDataString(context, "PUSH_VIVO_API_KEY").ifBlank {
                metaDataString(context, "com.vivo.push.api_key")
            }
            // Only the first four characters of each credential are logged.
            logger.warn("[PushService] vivo init start", "appId=${appId.take(4)}*** apiKey=${apiKey.take(4)}***")
            if (appId.isBlank() || apiKey.isBlank()) {
                callback.onError(vendor, "vivo 推送 AppId/ApiKey 未配置")
                return@runProvider
            }
            val pushClientClass = Class.forName("com.vivo.push.PushClient")
            val getInstance = pushClientClass.getMethod("getInstance", Context::class.java)
            val pushClient = getInstance.invoke(null, context)
            // A failing initialize is only logged, so turnOnPush is still attempted afterwards.
            runCatching {
                pushClientClass.getMethod("initialize").invoke(pushClient)
            }.onFailure { throwable ->
                logger.warn("[PushService] vivo initialize failed", "${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}")
            }
            val listenerClass = Class.forName("com.vivo.push.IPushActionListener")
            // The proxy returns null for every interface method and does work only for
            // onStateChanged. Any exception inside is logged rather than thrown back into the SDK.
            val listener = Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass),
            ) { _, method, args ->
                runCatching {
                    if (method.name == "onStateChanged") {
                        // A missing or non-numeric first argument becomes -1, which never matches
                        // 0.
                        val state = (args?.firstOrNull() as? Number)?.toInt() ?: -1
                        if (state == 0) {
                            val regId = pushClientClass.getMethod("getRegId").invoke(pushClient) as? String
                            if (!regId.isNullOrBlank()) {
                                callback.onToken(vendor, regId)
                            }
                        }
                    }
                }.onFailure { throwable ->
                    logger.error("[PushService] vivo listener failed", "${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}")
                }
                null
            }
            pushClientClass.getMethod("turnOnPush", listenerClass).invoke(pushClient, listener)
            // Any reflection failure yields an empty string, which leaves the listener as the only
            // source of the id.
            val syncToken = runCatching {
                pushClientClass.getMethod("getRegId").invoke(pushClient) as? String
                    ?: ""
            }.onFailure { throwable ->
                logger.warn("[PushService] vivo getRegId failed", "${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}")
            }.getOrDefault("")
            logger.warn("[PushService] vivo regId sync", "tokenLen=${syncToken.length}")
            if (syncToken.isNotBlank()) {
                callback.onToken(vendor, syncToken)
            }
        }
    }
}
