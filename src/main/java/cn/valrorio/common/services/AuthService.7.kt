package cn.valrorio.common.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class AuthService {
    private val logger = Logger("AuthService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var context: Context? = null
    private var pendingLoginCommit: PendingLoginCommit? = null

    @Volatile
    private var appForegroundSafetyVerifyRunning = false

    private val safetyTracePrefix: String =
        "[耳返/个人-app安全口令测试][版本:${Build.MANUFACTURER}-${Build.MODEL}-android-SDK${Build.VERSION.SDK_INT}] android.service"

    /**
     * 登录安全验证
     */
    suspend fun verifyLoginSafetyBeforeEnterHome(
        commandPassword: String,
        deferCloseOnSuccess: Boolean = false,
        verifyUserId: Long = 0L
    ): Boolean {
        // A verifyUserId of zero or below falls back to the current user from getUserId().
        val userId = verifyUserId.takeIf { it > 0L } ?: getUserId()
        val safetyConfig = getLocalLoginSafetyVerifyConfig(commandPassword, userId)

        // If neither command nor fingerprint is enabled, the user passes without any prompt.
        if (!safetyConfig.command && !safetyConfig.finger) {
            return true
        }

        if (safetyConfig.finger) {
            val fingerprintSuccess = startUserAuth()
            if (fingerprintSuccess) {
                // This records the success time so the foreground check skips verification for the
                // next 5 minutes.
                writeSafetyVerifyTime(userId)
                return true
            }
        }

        val passwordFormatted = normalizeCommandPassword(safetyConfig.password)
        if (safetyConfig.command && passwordFormatted.length == 6) {
            return false
        }

        return false
    }

    /**
     * 应用从后台到前台时，按缓存时间做安全口令校验。
     */
    suspend fun verifyOnAppForegroundIfNeeded() {
        // This flag stops overlapping foreground events from starting a second verification while
        // one is still running.
        if (appForegroundSafetyVerifyRunning) return

        appForegroundSafetyVerifyRunning = true
        try {
            val userId = resolveUserId()
            if (userId <= 0L) return

            val userInfo = getUserFromDb(userId) ?: return
            if (!needLoginSafetyVerify(userInfo.commandPwd, userId)) {
                return
            }

            val lastVerifyAt = readSafetyVerifyTime(userId)
            // A zero timestamp means the user was never verified, so elapsed becomes
            // Long.MAX_VALUE and the check always runs. For example, a check 240000 ms ago is
            // under 300000 and skips verification, while one 300000 ms ago runs it.
            val elapsed = if (lastVerifyAt > 0L) System.currentTimeMillis() - lastVerifyAt else Long.MAX_VALUE
            // 距上次校验不足 5 分钟时跳过
            if (elapsed >= 300_000L) {
                verifyLoginSafetyBeforeEnterHome(userInfo.commandPwd, verifyUserId = userId)
            }
        } catch (e: Exception) {
            logger.error("[AuthService] verifyOnAppForegroundIfNeeded error", e.message)
        } finally {
            // The flag is reset in finally, so the early returns and the logged exceptions never
            // leave it stuck at true.
            appForegroundSafetyVerifyRunning = false
        }
    }

    suspend fun commitPendingLoginIfNeeded(): Boolean {
        // Having no pending login counts as success.
        val pendingLogin = pendingLoginCommit ?: return true
        val safetyConfig = resolveLoginSafetyVerifyConfig(
            pendingLogin.user.commandPwd,
            pendingLogin.user.userId,
            phone = pendingLogin.user.phone
        )
        val userWithSafetyPassword = applySafetyCommandPassword(pendingLogin.user, safetyConfig)
        // The pending login is cleared before persisting, so each one is committed at most once,
        // whatever persistLoginSuccess returns.
        pendingLoginCommit = null
        return persistLoginSuccess(userWithSafetyPassword, pendingLogin.resultMap, pendingLogin.reportContext).success
    }

    fun abandonPendingLoginCommit() {
        pendingLoginCommit = null
    }

    /**
     * 口令为6位时，重置用户取消安全口令的标记
     */
    fun scheduleLoginSafetyVerify(password: String) {
        val normalizedPwd = normalizeCommandPassword(password)
        // Only a password that is 6 characters after normalization resets the user's cancel flag.
        if (normalizedPwd.length != 6) return
        requireStorage().put("safetyCommandCanceledByUser", false)
    }

    suspend fun triggerLoginSafetyVerifyIfNeeded() {
        logger.info("$safetyTracePrefix trigger skipped on Android service layer")
    }

    fun getBiometricCapabilities(): BiometricCapabilities {
        // Without a context, this returns default capabilities, so nothing touches the
        // PackageManager.
        val ctx = context ?: return BiometricCapabilities()
        val packageManager = ctx.packageManager
        // The face feature flag is only queried on Android Q and later.
        val hasFaceHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
        val hasFingerprintHardware = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        val status = getBiometricAvailableStatus()
        return BiometricCapabilities(
            hasFaceHardware = hasFaceHardware,
            hasFingerprintHardware = hasFingerprintHardware,
            canAuthenticate = status == BiometricManager.BIOMETRIC_SUCCESS,
            status = status
        )
    }

    suspend fun checkBiometricSupport(): Boolean {
        val capabilities = getBiometricCapabilities()
        logger.info(
            "[AuthService] checkBiometricSupport status=${biometricStatusText(capabilities.status)} " +
                "face=${if (capabilities.hasFaceHardware) "1" else "0"} " +
                "fingerprint=${if (capabilities.hasFingerprintHardware) "1" else "0"}"
        )
        return capabilities.canAuthenticate
    }

    suspend fun checkFingerprintSupport(): Boolean {
        // This is kept as an alias, and it reports support for any biometric, not just
        // fingerprint.
        return checkBiometricSupport()
    }

    suspend fun startUserAuth(mode: BiometricVerifyMode = BiometricVerifyMode.AUTO): Boolean {
        // The prompt is started on the Main dispatcher, because callers such as the foreground
        // check may be running on IO.
        return withContext(Dispatchers.Main) {
            startBiometricPrompt(mode)
        }
    }

}
