/*
 * Registers with the Meizu push SDK through reflection and hands the resulting push id to the
 * callback. Initialization first checks that the SDK class exists, then reads the app id and key
 * from meta-data and calls register. It reads the push id at once. If that id is blank, a
 * background thread retries up to three times and, if all attempts fail, gives up without
 * reporting anything.
 */
package cn.valrorio.common.services

import android.content.Context

/**
 * 魅族推送厂商 Provider
 */
internal class MeizuPushProvider : ReflectiveVendorPushProvider(
    vendor = PushVendor.MEIZU,
    manufacturerKeys = listOf("meizu"),
    requiredClassNames = listOf("com.meizu.cloud.pushsdk.PushManager")
) {
    override fun initialize(context: Context, callback: VendorPushCallback) {
        if (!classExists("com.meizu.cloud.pushsdk.PushManager")) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            val appId = metaDataString(context, "PUSH_MEIZU_APP_ID")
            val appKey = metaDataString(context, "PUSH_MEIZU_APP_KEY")
            // A blank id or key reports an error and skips registration entirely.
            if (appId.isBlank() || appKey.isBlank()) {
                callback.onError(vendor, "魅族推送 AppId/AppKey 未配置")
                return@runProvider
            }
            val pushManagerClass = Class.forName("com.meizu.cloud.pushsdk.PushManager")
            // Only the first four characters of each credential are logged.
            logger.warn("[PushService] meizu register start", "appId=${appId.take(4)}*** appKey=${appKey.take(4)}***")
            pushManagerClass.getMethod("register", Context::class.java, String::class.java, String::class.java)
                .invoke(null, context, appId, appKey)
            // A reflective failure is logged and treated as an empty id, so the delayed polling
            // below still runs.
            val syncToken = runCatching {
                pushManagerClass.getMethod("getPushId", Context::class.java)
                    .invoke(null, context) as? String ?: ""
            }.onFailure { error ->
                logger.warn("[PushService] meizu getPushId sync failed", "${error.javaClass.simpleName}:${error.message ?: ""}")
            }.getOrElse { "" }
            logger.warn("[PushService] meizu getPushId sync", "tokenLen=${syncToken.length}")
            if (syncToken.isNotBlank()) {
                callback.onToken(vendor, syncToken)
                return@runProvider
            }
            // The push id may not be ready right after registering, so poll it a few more times
            Thread {
                // The sleeps run one after another, so the retries happen about 2, 7 and 17
                // seconds after the first read.
                val delays = longArrayOf(2000L, 5000L, 10000L)
                for (delay in delays) {
                    Thread.sleep(delay)
                    val delayedToken = runCatching {
                        pushManagerClass.getMethod("getPushId", Context::class.java)
                            .invoke(null, context) as? String ?: ""
                    }.onFailure { error ->
                        logger.warn("[PushService] meizu getPushId delayed failed", "${error.javaClass.simpleName}:${error.message ?: ""}")
                    }.getOrElse { "" }
                    logger.warn("[PushService] meizu getPushId delayed", "delayMs=$delay tokenLen=${delayedToken.length}")
                    if (delayedToken.isNotBlank()) {
                        callback.onToken(vendor, delayedToken)
                        // Stops at the first non-blank id, so polling reports at most one token.
                        return@Thread
                    }
                }
            }.start()
        }
    }
}
