/*
 * A file-private record pairing a key with a sale and a set of callback keys.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

private data class AutobookSaleDraft(
    val key: String,
    val data: AutobookSaleData,
    val callbackKeys: Set<String> = emptySet()
)
