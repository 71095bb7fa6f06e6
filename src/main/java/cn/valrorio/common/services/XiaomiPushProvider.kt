/*
 * Registers with the Xiaomi push SDK through reflection and delivers the registration id to the
 * callback. initialize reads PUSH_XIAOMI_APP_ID and PUSH_XIAOMI_APP_KEY from manifest metadata,
 * calls the static registerPush, then reads getRegId at once. If that read is blank, one
 * background thread reads it again after three seconds.
 */
package cn.valrorio.common.services

import android.content.Context

internal class XiaomiPushProvider : ReflectiveVendorPushProvider(
    PushVendor.XIAOMI,
    listOf("xiaomi", "redmi", "poco", "blackshark"),
    listOf("com.xiaomi.mipush.sdk.MiPushClient"),
) {
    override fun initialize(context: Context, callback: VendorPushCallback) {
        // When the SDK class is absent, the callback is told through notifyMissingSdk and nothing
        // is invoked.
        if (!classExists("com.xiaomi.mipush.sdk.MiPushClient")) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            val appId = metaDataString(context, "PUSH_XIAOMI_APP_ID")
            val appKey = metaDataString(context, "PUSH_XIAOMI_APP_KEY")
            // If either credential is blank, the callback gets onError and registerPush is never
            // called.
            if (appId.isBlank() || appKey.isBlank()) {
                callback.onError(vendor, "小米推送 AppId/AppKey 未配置")
                return@runProvider
            }
            val miPushClientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
            miPushClientClass
                .getMethod("registerPush", Context::class.java, String::class.java, String::class.java)
                .invoke(null, context, appId, appKey)
            // A null or non-String result becomes an empty string.
            val immediateToken = (
                miPushClientClass.getMethod("getRegId", Context::class.java).invoke(null, context) as? String
            ).orEmpty()
            logger.warn(
                "[PushService] xiaomi register requested",
                "appId=${appId.take(6)}*** syncTokenLen=${immediateToken.length}",
            )
            if (immediateToken.isNotBlank()) {
                callback.onToken(vendor, immediateToken)
            } else {
                // The reg id is often not ready right after registerPush; retry once after a short delay.
                Thread {
                    // The sleep runs on a new plain thread, so initialize returns without waiting.
                    // Any onToken from here fires on that thread, and a reflection exception just
                    // yields an empty token.
                    Thread.sleep(3_000)
                    val delayedToken = runCatching {
                        miPushClientClass.getMethod("getRegId", Context::class.java).invoke(null, context) as? String
                    }.getOrNull().orEmpty()
                    logger.warn("[PushService] xiaomi delayed regId", "tokenLen=${delayedToken.length}")
                    // A still-blank id after the retry is only logged, and no further attempt is
                    // made.
                    if (delayedToken.isNotBlank()) {
                        callback.onToken(vendor, delayedToken)
                    }
                }.start()
            }
        }
    }
}
