/*
 * Lists how a biometric check may be requested: automatic, fingerprint or face.
 */
package cn.valrorio.common.services

enum class BiometricVerifyMode {
    AUTO,
    FINGERPRINT,
    FACE,
}
