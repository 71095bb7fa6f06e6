/*
 * Loads a book's contacts as page entries, skipping non-positive user ids and filling in blank
 * names.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang

import cn.valrorio.book.services.bookContactService

suspend fun loadZhongyunchuangContacts(bookId: Long): List<ZhongyunchuangContact> {
    // Any fetch failure yields an empty list rather than an exception.
    val contacts = runCatching { bookContactService.getContacts(bookId) }.getOrDefault(emptyList())
    val result = mutableListOf<ZhongyunchuangContact>()
    for (contact in contacts) {
        if (contact.userId <= 0) continue
        // A blank name falls back to the nickname, then to a fixed placeholder.
        val name = contact.name.ifBlank { contact.nickname }.ifBlank { "未命名成员" }
        result.add(ZhongyunchuangContact(contact.userId, name, contact.portrait))
    }
    return result
}
