/*
 * Base class for vendor push providers. isSupported first matches the lowercased manufacturer and
 * brand against the vendor keys, and then checks that an SDK class can be loaded. Subclasses use
 * the protected helpers to read manifest metadata and to report a missing SDK. runProvider runs
 * their setup on a background thread and sends any throwable to the callback.
 */
package cn.valrorio.common.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import cn.valrorio.core.utils.Logger
import java.util.Locale

/**
 * 厂商 Provider 基类，集中处理机型识别、class 检测、Manifest metadata 读取和异常回调。
 */
abstract class ReflectiveVendorPushProvider(
    override val vendor: PushVendor,
    private val manufacturerKeys: List<String>,
    private val requiredClassNames: List<String>,
) : VendorPushProvider {
    protected val logger = Logger("PushService")

    override fun isSupported(context: Context): Boolean {
        // Locale.US keeps lowercasing stable on every device locale, so keys must be lowercase
        // substrings: "ACME Foo" becomes "acme foo" and matches key "acme".
        val keyText = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.US)
        val manufacturerMatches = manufacturerKeys.any { keyText.contains(it) }
        if (!manufacturerMatches) return false
        // 任一所需 SDK class 存在即视为已接入
        return requiredClassNames.isEmpty() || requiredClassNames.any { classExists(it) }
    }

    /**
     * Any throwable while loading or initializing the class gives false.
     */
    protected fun classExists(name: String): Boolean = runCatching { Class.forName(name) }.isSuccess

    protected fun metaDataString(context: Context, key: String): String {
        return runCatching {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // A non-string value is turned into its text form. A missing bundle or key, or any
            // lookup failure, gives "".
            applicationInfo.metaData?.get(key)?.toString().orEmpty()
        }.getOrDefault("")
    }

    protected fun notifyMissingSdk(callback: VendorPushCallback) {
        callback.onError(vendor, "厂商推送 SDK 未接入")
    }

    protected fun runProvider(callback: VendorPushCallback, block: () -> Unit) {
        // Each call starts a new thread, so onError is called off the caller's thread.
        Thread {
            try {
                block()
            } catch (e: Throwable) {
                logger.error(
                    "[PushService] provider init failed",
                    "vendor=${vendor.value}, error=${e.javaClass.simpleName}:${e.message.orEmpty()}",
                )
                // A null message is sent as an empty string.
                callback.onError(vendor, e.message.orEmpty())
            }
        }.start()
    }
}
