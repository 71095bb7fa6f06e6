/*
 * Links a book ID to a bookset's ID and name.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

internal data class LinkBookRemote(
    val bookId: Long = 0L,
    val bsId: Long = 0L,
    val booksetName: String = ""
)
