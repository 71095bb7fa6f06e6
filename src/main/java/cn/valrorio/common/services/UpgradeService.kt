/*
 * Asks the server whether a newer app version exists and drives the upgrade dialog from the
 * answer. checkAPPVersion posts platform, brand and version, reads the loosely typed response
 * through the asX helpers, and on an update stores an UpgradeDialogState that is shown after a
 * one-second delay; showUpgradeFromHeartBeat feeds the same path. Status 900 instead opens a modal
 * that the caller waits on. Confirming tries market links, then the store app, then the download
 * URL. The singleton keeps check and dialog state in plain fields, and bindContext or init should
 * run first so version lookup and confirm have a context.
 */
package cn.valrorio.common.services

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import cn.valrorio.common.utils.DeviceBrandUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Top-level handle to the one shared instance.
 */
val upgradeService: UpgradeService = UpgradeService.getInstance()

private fun CheckAppVersionRequest.toMap(): Map<String, Any?> {
    return mapOf(
        "platform" to platform,
        "brand" to brand,
        "version" to version
    )
}

// Falls back to the "status" field when "code" is missing or not numeric.
private fun Map<String, Any?>.responseCode(): Int {
    // Example: code "200" as a string gives 200; with neither field numeric the result is 0, which
    // lands in the failure branch.
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Yields the nested object under the key as a plain map, or an empty map when the value is missing
 * or not an object.
 */
internal fun Map<String, Any?>.valueMap(key: String): Map<String, Any?> =
    this[key].asMap()

/**
 * Accepts both already decoded maps and JSONObject; keys are stringified and values normalized
 * recursively, so nested JSON becomes maps and lists.
 */
private fun Any?.asMap(): Map<String, Any?> = when (this) {
    is Map<*, *> -> this.entries.associate { entry -> entry.key.toString() to entry.value.normalizeJsonValue() }
    is JSONObject -> toMap()
    else -> emptyMap()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

/**
 * JSONObject.NULL becomes Kotlin null, arrays become mutable lists of normalized elements, and any
 * other value passes through unchanged.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> mutableListOf<Any?>().also { output ->
            repeat(length()) { index ->
                output.add(opt(index).normalizeJsonValue())
            }
        }
        else -> this
    }
}

/**
 * A String is only trimmed, so a blank string yields "" rather than the default; only null,
 * JSONObject.NULL or other blank values fall back.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> this.toString().trim()
        null, JSONObject.NULL -> defaultValue
        else -> this.toString().trim().ifBlank { defaultValue }
    }
}

/**
 * Numbers are truncated by toInt, so 200.0 gives 200, but strings are parsed strictly: "200.0" or
 * " 200" return the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Nonzero numbers count as true; a string is true only for "true", "1" or "yes" in any case, and
 * any other string is false, not the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase()
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

internal fun String.isUri(): Boolean {
    val text = trim()
    if (text.isBlank()) return false
    return runCatching {
        !Uri.parse(text).scheme.isNullOrBlank()
    }.getOrDefault(false)
}

class UpgradeService private constructor() {
    companion object {
        @Volatile
        private var instance: UpgradeService? = null

        /**
         * Double-checked locking on the volatile field so concurrent first calls still create a
         * single instance.
         */
        fun getInstance(): UpgradeService {
            return instance
                ?: synchronized(this) {
                    instance ?: UpgradeService().also { instance = it }
                }
        }

        private const val DEFAULT_PLATFORM = "android"
        private const val DEFAULT_VERSION = "1.0.0"
        private const val SERVER_UPGRADE_MESSAGE = "新版本系统正在升级中，本次升级预计需要30分钟左右，请您稍后再试，敬请期待！"
        /**
         * Five minutes, that is 300,000 ms.
         */
        private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L
        private const val UPGRADE_DIALOG_SHOW_DELAY_MS = 1_000L
    }

    private val logger = Logger("UpgradeService")
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; Main.immediate runs dialog
     * calls on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Application context only; null until bindContext or init runs.
     */
    private var appContext: Context? = null
    /**
     * While true, further checks return an empty result instead of overlapping.
     */
    private var checking = false
    private var lastCheckAt = 0L
    private var showingServerUpgradeDialog = false
    /**
     * Bumped by every scheduled show and every close; a delayed show runs only if the token is
     * unchanged.
     */
    private var upgradeDialogToken = 0L
    /**
     * Stays visible while a show is pending or open; a forced dialog is never cleared by
     * closeDialog.
     */
    private var currentDialogState = UpgradeDialogState()

    /**
     * Reopens a still-visible dialog at once, without the delay, for example after the host is
     * recreated.
     */
    fun bindContext(context: Context) {
        appContext = context.applicationContext
        if (currentDialogState.visible) {
            openUpgradeDialog(currentDialogState)
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        if (currentDialogState.visible) {
            openUpgradeDialog(currentDialogState)
        }
    }

    /**
     * hasUpdate is true only for status 200 with update set; shouldRelogin mirrors the 900 modal
     * result; every other path returns the all-false result.
     */
    suspend fun checkAPPVersion(forceCheck: Boolean = false): UpgradeCheckResult {
        val currentTime = System.currentTimeMillis()
        if (checking) {
            return UpgradeCheckResult()
        }
        // Throttle non-forced checks to one per interval
        if (!forceCheck && currentTime - lastCheckAt < CHECK_INTERVAL_MS) {
            // Example: a check at time t and another at t plus 120,000 ms returns empty unless
            // forceCheck is set.
            return UpgradeCheckResult()
        }
        checking = true
        // Stamped before the request, so failed requests also count toward the throttle.
        lastCheckAt = currentTime
        return try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "app/check/version",
                data = buildCheckRequest().toMap()
            )
            val statusCode = response.responseCode()
            when (statusCode) {
                200 -> {
                    // A missing "data" object gives an empty map, so update reads false.
                    val data = normalizeCheckData(response.valueMap("data"))
                    if (!data.update) {
                        UpgradeCheckResult()
                    } else {
                        showUpgradeDialog(data, false)
                        UpgradeCheckResult(true)
                    }
                }

                // Server reports that a system upgrade is in progress
                900 -> {
                    val message = response["msg"].asText("")
                    val shown = handleServerUpgradeMessage(message)
                    UpgradeCheckResult(shouldRelogin = shown)
                }

                else -> {
                    logger.warn("[UpgradeService] checkAPPVersion failed code=$statusCode msg=${response["msg"].asText("")}")
                    UpgradeCheckResult()
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so the caller's cancellation propagates; finally still clears the flag.
            throw error
        } catch (error: Exception) {
            logger.error("[UpgradeService] checkAPPVersion error", error.message)
            UpgradeCheckResult()
        } finally {
            // Cleared on every exit, including cancellation, or later checks would be blocked.
            checking = false
        }
    }

    fun closeDialog() {
        // A forced dialog cannot be dismissed and is reopened on the next bindContext or init.
        if (currentDialogState.force) {
            return
        }
        currentDialogState = currentDialogState.copy(visible = false)
        // Invalidates any pending delayed show.
        upgradeDialogToken += 1
        Uni.closeUpgradeDialog()
    }

    /**
     * Reads the state at call time and leaves it unchanged on success. Returns false silently when
     * nothing is visible or no context exists; the toast appears only when every target fails.
     */
    suspend fun onConfirmUpgrade(context: Context? = appContext): Boolean {
        val target = currentDialogState
        if (!target.visible) {
            return false
        }
        val hostContext = context ?: appContext
        if (hostContext == null) {
            logger.warn("[UpgradeService] confirm upgrade skipped because context is null")
            return false
        }
        return if (openUpgradeTarget(hostContext, target)) {
            true
        } else {
            Uni.showFailToast("无法打开应用市场，请稍后重试")
            false
        }
    }

    /**
     * Version falls back to DEFAULT_VERSION and type to lowercase "pkg", whereas the check path
     * can leave version empty.
     */
    fun showUpgradeFromHeartBeat(payload: UpgradeVersionPayload, auto: Boolean = false) {
        showUpgradeDialog(
            data = CheckAppVersionData(
                update = true,
                version = payload.version.ifBlank { DEFAULT_VERSION },
                content = payload.content.trim(),
                url = payload.url.trim(),
                type = payload.type.ifBlank { "pkg" }.lowercase(),
                force = payload.force,
                market = payload.market.trim(),
                marketId = payload.marketId.trim()
            ),
            auto = auto
        )
    }

    /**
     * Returns false at once if a server modal is already showing, otherwise the modal's confirm
     * flag.
     */
    suspend fun handleServerUpgradeMessage(msg: String): Boolean {
        return showServerUpgradeDialog(msg)
    }

    /**
     * Replaces any earlier state and fixes the button text; rescheduling supersedes a pending
     * show.
     */
    private fun showUpgradeDialog(data: CheckAppVersionData, auto: Boolean) {
        currentDialogState = UpgradeDialogState(
            visible = true,
            version = data.version,
            content = data.content,
            buttonText = "立即更新",
            force = data.force,
            url = data.url,
            type = data.type,
            market = data.market,
            marketId = data.marketId,
            auto = auto
        )
        scheduleUpgradeDialogShow()
    }

    private suspend fun showServerUpgradeDialog(message: String): Boolean {
        if (showingServerUpgradeDialog) {
            return false
        }
        // Blocks stacked modals; reset in finally even when the wait is cancelled.
        showingServerUpgradeDialog = true
        return try {
            val content = message.trim().ifBlank { SERVER_UPGRADE_MESSAGE }
            // Suspends until the modal is dismissed and yields whether it was confirmed
            suspendCancellableCoroutine { continuation ->
                Uni.showModal(
                    title = "提示",
                    content = content,
                    showCancel = false,
                    confirmText = "确定",
                    success = { result ->
                        if (continuation.isActive) {
                            continuation.resume(result.confirm)
                        }
                    }
                )
            }
        } finally {
            showingServerUpgradeDialog = false
        }
    }

    private fun scheduleUpgradeDialogShow() {
        // A newer token (or closing the dialog) cancels a pending show
        val token = upgradeDialogToken + 1
        upgradeDialogToken = token
        // Example: two updates within a second take tokens 1 and 2; after the delay the first sees
        // 2 and exits, so only the second opens.
        scope.launch {
            delay(UPGRADE_DIALOG_SHOW_DELAY_MS)
            if (upgradeDialogToken != token || !currentDialogState.visible) {
                return@launch
            }
            openUpgradeDialog(currentDialogState)
        }
    }

    /**
     * Confirm is launched in the scope because onConfirmUpgrade suspends; close goes through
     * closeDialog, which ignores forced dialogs.
     */
    private fun openUpgradeDialog(state: UpgradeDialogState) {
        if (!state.visible) {
            return
        }
        Uni.showUpgradeDialog(
            version = state.version,
            content = state.content,
            buttonText = state.buttonText,
            force = state.force,
            confirm = { scope.launch { onConfirmUpgrade() } },
            close = { closeDialog() }
        )
    }

    private fun buildCheckRequest(): CheckAppVersionRequest {
        return CheckAppVersionRequest(
            platform = DEFAULT_PLATFORM,
            brand = resolveBrand(),
            version = resolveVersionName()
        )
    }

    /**
     * update and force accept "1" or "yes"; type defaults to "pkg" and is lowercased before URL
     * selection.
     */
    private fun normalizeCheckData(data: Map<String, Any?>): CheckAppVersionData {
        val type = data["type"].asText("pkg").lowercase()
        val url = data["url"].asText("")
        val pkgUrl = data["pkgUrl"].asText("")
        val wgtUrl = data["wgtUrl"].asText("")
        return CheckAppVersionData(
            update = data["update"].asBoolean(),
            version = data["version"].asText(""),
            content = data["content"].asText(""),
            url = resolveUpgradeUrl(url, pkgUrl, wgtUrl, type),
            pkgUrl = pkgUrl,
            wgtUrl = wgtUrl,
            type = type,
            force = data["force"].asBoolean(),
            market = data["market"].asText(""),
            marketId = data["marketId"].asText("")
        )
    }

    private fun resolveUpgradeUrl(
        url: String,
        pkgUrl: String,
        wgtUrl: String,
        type: String
    ): String {
        // An explicit url wins; otherwise the type picks its own URL first. Example: type "wgt",
        // wgtUrl blank, pkgUrl "p" gives "p". Unknown types prefer pkgUrl.
        return when {
            url.isNotBlank() -> url
            type == "wgt" -> if (wgtUrl.isNotBlank()) wgtUrl else pkgUrl
            type == "pkg" -> if (pkgUrl.isNotBlank()) pkgUrl else wgtUrl
            pkgUrl.isNotBlank() -> pkgUrl
            else -> wgtUrl
        }
    }

    /**
     * Tries the market URI restricted to the store package, then any handler for that URI, then
     * Uni.loadMarket with a possibly blank store package, then the raw download URL.
     */
    private fun openUpgradeTarget(context: Context, state: UpgradeDialogState): Boolean {
        val marketUri = resolveMarketUri(state)
        val marketPackage = resolveMarketStorePackage(state)
        if (marketUri.isNotBlank()) {
            if (marketPackage.isNotBlank() && openUri(context, marketUri, marketPackage)) {
                return true
            }
            if (openUri(context, marketUri)) {
                return true
            }
        }
        if (Uni.loadMarket(context.packageName, marketPackage)) {
            return true
        }
        val fallbackUrl = state.url.trim()
        if (fallbackUrl.isBlank()) {
            return false
        }
        return openUri(context, fallbackUrl)
    }

    /**
     * Of market and marketId, whichever parses as a URI is the link, with market checked first.
     */
    private fun resolveMarketUri(state: UpgradeDialogState): String {
        val market = state.market.trim()
        if (market.isUri()) {
            return market
        }
        val marketId = state.marketId.trim()
        if (marketId.isNotBlank() && marketId.isUri()) {
            return marketId
        }
        return ""
    }

    private fun resolveMarketStorePackage(state: UpgradeDialogState): String {
        val marketId = state.marketId.trim()
        if (marketId.isNotBlank() && !marketId.isUri()) {
            return marketId
        }
        val market = state.market.trim()
        if (market.isNotBlank() && !market.isUri()) {
            return market
        }
        return ""
    }

    /**
     * Android 13 and later need the PackageInfoFlags overload. The result falls back to
     * DEFAULT_VERSION when there is no context, the name is blank or the lookup throws.
     */
    private fun resolveVersionName(): String {
        val context = appContext ?: return DEFAULT_VERSION
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName?.trim().orEmpty().ifBlank { DEFAULT_VERSION }
        } catch (error: Exception) {
            logger.warn("[UpgradeService] resolveVersionName failed", error.message)
            DEFAULT_VERSION
        }
    }

    private fun resolveBrand(): String {
        return DeviceBrandUtil.marketBrand()
    }

    private fun openUri(
        context: Context,
        uriText: String,
        targetPackage: String = ""
    ): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriText))
            if (targetPackage.isNotBlank()) {
                intent.setPackage(targetPackage)
            }
            // Required because the context may be the application context rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            // Any failure, such as ActivityNotFoundException when no app handles the URI, reports
            // false so the caller tries the next target.
            false
        }
    }
}
