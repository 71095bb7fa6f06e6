/*
 * Carries two contract-authorization flags and a status string, all defaulting to false or empty.
 */
package cn.valrorio.user.pages.user.corp.corp

internal data class CorpContractAuthStatus(
    val esign: Boolean = false,
    val fadada: Boolean = false,
    val status: String = "",
)
