package cn.valrorio.common.models

/**
 * The body of a check that needs only the user's id.
 */
data class VerifyFapiaoCheckParams(
    var userId: Long = 0
)
