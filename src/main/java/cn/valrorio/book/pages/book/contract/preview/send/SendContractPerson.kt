/*
 * A contract party's identity and contact fields, each a string defaulting to empty.
 */
package cn.valrorio.book.pages.book.contract.preview.send

data class SendContractPerson(
    val name: String = "",
    val idcard: String = "",
    val phone: String = "",
    val org: String = "",
    val limitDate: String = ""
)
