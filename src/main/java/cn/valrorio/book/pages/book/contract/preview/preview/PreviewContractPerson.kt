/*
 * Groups name, org, idcard, phone and date strings, all defaulting to empty.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

data class PreviewContractPerson(
    val name: String = "",
    val org: String = "",
    val idcard: String = "",
    val phone: String = "",
    val date: String = ""
)
