/*
 * Starts OPPO-family push registration entirely through reflection. It picks whichever of the two
 * SDK manager classes is present and reads the app key and secret with metaDataString. It then
 * tries init and calls register with a dynamic proxy that implements the SDK callback interface.
 * Only an onRegister call with code 0 and a non-blank id reaches callback.onToken, and every other
 * callback method is ignored.
 */
package cn.valrorio.common.services

import android.content.Context
import java.lang.reflect.Proxy
import kotlin.collections.listOf

internal class OppoPushProvider : ReflectiveVendorPushProvider(
    vendor = PushVendor.OPPO,
    manufacturerKeys = listOf("oppo", "realme", "oneplus"),
    requiredClassNames = listOf(
        "com.heytap.msp.push.HeytapPushManager",
        "com.coloros.mcssdk.PushManager"
    )
) {
    override fun initialize(
        context: Context,
        callback: VendorPushCallback
    ) {
        // Prefer the HeyTap SDK, fall back to the legacy ColorOS one
        val pushClassName = when {
            classExists("com.heytap.msp.push.HeytapPushManager") -> "com.heytap.msp.push.HeytapPushManager"
            classExists("com.coloros.mcssdk.PushManager") -> "com.coloros.mcssdk.PushManager"
            else -> ""
        }
        // An empty name means neither manager class was found, so the missing SDK is reported
        // before any reflection runs.
        if (pushClassName.isBlank()) {
            notifyMissingSdk(callback)
            return
        }
        runProvider(callback) {
            val appKey = metaDataString(context, "PUSH_OPPO_APP_KEY")
            val appSecret = metaDataString(context, "PUSH_OPPO_APP_SECRET")
            // Missing credentials end the block with an error, so register is never called.
            if (appKey.isBlank() || appSecret.isBlank()) {
                callback.onError(vendor, "OPPO 推送 AppKey/AppSecret 未配置")
                return@runProvider
            }
            val pushManagerClass = Class.forName(pushClassName)
            // Failures from init are swallowed, so register still runs when init is absent or
            // throws.
            runCatching {
                pushManagerClass.getMethod(
                    "init",
                    Context::class.java,
                    java.lang.Boolean.TYPE
                ).invoke(null, context, true)
            }
            val callbackClass = Class.forName("com.heytap.msp.push.callback.ICallBackResultService")
            val proxy = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method, args ->
                if (method.name == "onRegister" && args != null && args.size >= 2) {
                    // A non-numeric code becomes -1 and a null id becomes empty, so both fail the
                    // check below.
                    val code = (args[0] as? Number)?.toInt() ?: -1
                    val registerId = args[1]?.toString().orEmpty()
                    if (code == 0 && registerId.isNotBlank()) {
                        callback.onToken(vendor, registerId)
                    }
                }
                // Every proxied method returns null, including onRegister.
                null
            }
            // The register id arrives later through the proxy's onRegister, not as a return value.
            pushManagerClass.getMethod(
                "register",
                Context::class.java,
                String::class.java,
                String::class.java,
                callbackClass
            ).invoke(null, context, appKey, appSecret, proxy)
        }
    }
}
