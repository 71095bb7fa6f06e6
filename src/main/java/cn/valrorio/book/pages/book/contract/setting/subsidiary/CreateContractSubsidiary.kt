/*
 * Holds a status flag and three content strings, all empty by default.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

data class CreateContractSubsidiary(
    val status: Boolean = true,
    val content1: String = "",
    val content2: String = "",
    val content3: String = ""
)
