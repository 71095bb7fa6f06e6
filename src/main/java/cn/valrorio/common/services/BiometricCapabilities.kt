/*
 * Records which biometric hardware a device reports and whether authentication is possible, and
 * turns the two hardware flags into Chinese setting, prompt and verify labels.
 */
package cn.valrorio.common.services

data class BiometricCapabilities(
    val hasFaceHardware: Boolean = false,
    val hasFingerprintHardware: Boolean = false,
    val canAuthenticate: Boolean = false,
    internal val status: Int = android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
) {
    val settingTitle: String
        get() = when {
            hasFaceHardware && !hasFingerprintHardware -> "面容登录"
            hasFingerprintHardware && !hasFaceHardware -> "指纹登录"
            else -> "指纹或面容登录"
        }

    val loginActionText: String
        get() = when {
            hasFaceHardware && !hasFingerprintHardware -> "点击进行面容登录"
            hasFingerprintHardware && !hasFaceHardware -> "点击进行指纹登录"
            else -> "点击进行指纹或面容登录"
        }

    val verifyTitle: String
        get() = when {
            hasFaceHardware && !hasFingerprintHardware -> "请验证面容"
            hasFingerprintHardware && !hasFaceHardware -> "请验证指纹"
            else -> "请验证指纹或面容"
        }
}
