package cn.valrorio.common.services

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class AuthService private constructor() {
    private var context: Context? = null
    private val logger = Logger("AuthService")
    private val biometricAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG

    /** navigate 未设置时暂存的路由请求 */
    private val routeRequests = mutableListOf<AuthRouteRequest>()

    // 路由跳转回调
    private var navigate: ((String, Map<String, Any?>) -> Unit)? = null

    /**
     * 统一校验安全验证字段，口令不是 6 位时关闭口令验证。
     */
    private fun normalizeSafetyVerifyConfig(config: SafetyVerifyConfig, fallbackPassword: String): SafetyVerifyConfig {
        val fallback = normalizeCommandPassword(fallbackPassword)
        // A stored password is used only when it is exactly 6 characters after normalizing;
        // otherwise the fallback is tried. Example: "12345" falls back, and if the fallback is
        // also not 6 long, command verification is switched off.
        val normalizedPassword = normalizeCommandPassword(config.password).takeIf { it.length == 6 } ?: fallback
        // Command verification needs both the flag and a valid 6-character password, so an enabled
        // flag with a bad password turns into disabled.
        val validatedCommand = config.command && normalizedPassword.length == 6
        return SafetyVerifyConfig(
            command = validatedCommand,
            password = if (validatedCommand) normalizedPassword else "",
            time = if (config.time > 0L) config.time else 0L,
            finger = config.finger,
        )
    }

    /**
     * 解析 JSON 格式的安全验证配置，解析失败时返回默认配置。
     */
    private fun parseSafetyVerifyConfig(text: String, fallbackPassword: String): SafetyVerifyConfig {
        // Built before parsing so any JSON error, including non-JSON text, returns the default
        // config.
        val defaultConfig = createDefaultSafetyVerifyConfig(fallbackPassword = fallbackPassword)
        return try {
            val json = JSONObject(text)
            normalizeSafetyVerifyConfig(
                config = SafetyVerifyConfig(
                    command = json.optBoolean("command", false),
                    password = json.optString("password", ""),
                    time = json.optLong("time", 0L),
                    finger = json.optBoolean("finger", false),
                ),
                fallbackPassword = fallbackPassword,
            )
        } catch (e: Exception) {
            logger.warn("[AuthService] parseSafetyVerifyConfig failed", e.message)
            defaultConfig
        }
    }

    /**
     * 设备若不支持指纹/面容，自动降级为仅口令并保存。
     */
    private suspend fun normalizeSafetyConfigByDeviceCapability(
        userId: Long,
        config: SafetyVerifyConfig,
    ): SafetyVerifyConfig {
        // Only configs that ask for biometrics are checked against the device; others pass through
        // unchanged.
        if (!config.finger) return config
        val biometricSupported = checkBiometricSupport()
        if (biometricSupported) return config

        // Keeps the command setting and persists the downgrade so the next load no longer asks for
        // biometrics on this device.
        val fallbackPassword = normalizeCommandPassword(config.password)
        val downgradedConfig = config.copy(
            password = fallbackPassword,
            finger = false,
        )
        saveSafetyVerifyPreference(
            userId = userId,
            commandEnabled = downgradedConfig.command,
            password = fallbackPassword,
            fingerEnabled = false,
        )
        return downgradedConfig
    }

    /**
     * 返回系统生物识别状态码。
     */
    private fun getBiometricAvailableStatus(): Int {
        // Without a context, biometrics are reported as hardware unavailable rather than queried.
        val appContext = context ?: return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
        return BiometricManager.from(appContext).canAuthenticate(biometricAuthenticators)
    }

    private fun biometricStatusText(status: Int): String {
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> "success"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware_unavailable"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security_update_required"
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "unknown"
            else -> "code_$status"
        }
    }

    /**
     * 唤起系统生物识别弹窗，返回验证结果。
     * Android 端由系统选择验证方式，mode 仅记录在日志中。
     */
    private suspend fun startBiometricPrompt(mode: BiometricVerifyMode): Boolean {
        val capabilities = getBiometricCapabilities()
        if (!capabilities.canAuthenticate) {
            logger.warn("[AuthService] startUserAuth unavailable status=${biometricStatusText(capabilities.status)}")
            return false
        }
        // BiometricPrompt needs a FragmentActivity that is still alive; any other state returns
        // false without showing a prompt.
        val activity = Uni.currentActivity as? FragmentActivity
        if (activity == null) {
            logger.warn("[AuthService] startUserAuth failed: no FragmentActivity")
            return false
        }
        if (activity.isFinishing || activity.isDestroyed) {
            logger.warn("[AuthService] startUserAuth failed: activity unavailable")
            return false
        }
        // Only BIOMETRIC_STRONG is allowed, so the system picks the modality and a non-AUTO mode
        // is only logged.
        if (mode != BiometricVerifyMode.AUTO) {
            logger.info("[AuthService] Android biometric prompt uses system-selected modality mode=$mode")
        }

        // Resumes exactly once: success or a terminal error finishes the call, while
        // onAuthenticationFailed only logs because the prompt stays open for another try.
        return suspendCancellableCoroutine { continuation ->
            var prompt: BiometricPrompt? = null
            val executor = ContextCompat.getMainExecutor(activity)
            prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        logger.info("[AuthService] biometric auth success")
                        finishBiometricPrompt(continuation, true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        logger.warn("[AuthService] biometric auth error code=$errorCode message=$errString")
                        finishBiometricPrompt(continuation, false)
                    }

                    override fun onAuthenticationFailed() {
                        logger.warn("[AuthService] biometric auth failed")
                    }
                },
            )

            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(capabilities.verifyTitle)
                .setSubtitle("请完成系统生物认证")
                .setAllowedAuthenticators(biometricAuthenticators)
                .setNegativeButtonText("取消")
                .build()

            // Registered before authenticate so a cancelled coroutine always dismisses the system
            // prompt instead of leaving it on screen with nobody waiting.
            continuation.invokeOnCancellation { prompt?.cancelAuthentication() }
            try {
                // A start failure must still resume the caller with false, or the coroutine would
                // hang until cancelled.
                prompt?.authenticate(promptInfo)
            } catch (error: Exception) {
                logger.error("[AuthService] biometric auth start error", error.message)
                finishBiometricPrompt(continuation, false)
            }
        }
    }

    /**
     * Guards against a second resume, since an error callback can follow cancellation or a start
     * failure that already finished the continuation; resuming twice would throw.
     */
    private fun finishBiometricPrompt(continuation: CancellableContinuation<Boolean>, result: Boolean) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

    /**
     * 触发路由跳转
     */
    private fun pushName(name: String, params: Map<String, Any?> = emptyMap()) {
        val nav = navigate
        if (nav != null) {
            nav(name, params)
        } else {
            // Requests made before navigate is set are queued in order rather than dropped.
            routeRequests.add(AuthRouteRequest(name, params))
        }
    }

    fun hasBothBiometricAuthTypes(): Boolean = false

    companion object {
        @Volatile
        private var instance: AuthService? = null

        fun getInstance(): AuthService {
            // Double-checked locking; the Volatile field makes the instance built inside the lock
            // visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: AuthService().also { instance = it }
            }
        }

        suspend fun getCheckCode(phone: String): Map<String, Any?> {
            return httpManager.post(
                "code/get",
                mapOf("phone" to phone),
            )
        }
    }
}
