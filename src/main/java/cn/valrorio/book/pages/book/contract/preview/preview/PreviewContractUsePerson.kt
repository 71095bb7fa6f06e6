/*
 * Holds a userId defaulting to 0, plus name and phone defaulting to empty.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

data class PreviewContractUsePerson(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = ""
)
