/*
 * One list row's status and registration number, defaulting to zero and empty.
 */
package cn.valrorio.user.pages.user.corp.auth

data class CorpListItemUi(
    val status: Int = 0,
    val registerNumber: String = ""
)
