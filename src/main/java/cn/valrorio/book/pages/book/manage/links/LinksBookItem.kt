/*
 * Immutable row model for one book in the links list; every field defaults to zero, false, empty
 * or null.
 */
package cn.valrorio.book.pages.book.manage.links

import cn.valrorio.common.models.BooksetLink

internal data class LinksBookItem(
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookType: String = "",
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val roleName: String = "",
    val contactCount: Int = 0,
    val stockCount: Int = 0,
    val bookset: BooksetLink? = null,
)
