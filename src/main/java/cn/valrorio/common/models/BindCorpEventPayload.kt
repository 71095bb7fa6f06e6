/*
 * Carries a corp id and name plus an optional no-argument callback, which also counts in equals
 * and hashCode.
 */
package cn.valrorio.common.models

data class BindCorpEventPayload(
    var corpId: Long = 0,
    var corpName: String = "",
    var success: (() -> Unit)? = null
)
