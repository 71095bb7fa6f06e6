/*
 * Pairs a book id with the user ids it holds; both default empty.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

internal data class BookContactsSnapshot(
    val bookId: Long = 0L,
    val userIds: List<Long> = emptyList()
)
