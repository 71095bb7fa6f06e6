/*
 * One row of the book-linking list, holding book details, the user's role, selection state and an
 * optional bookset link.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

import cn.valrorio.common.models.BooksetLink

data class LinkBookItem(
    val userId: Long = 0L,
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookType: String = "",
    val bookRole: String = "",
    val roleName: String = "",
    val managerRole: Boolean = false,
    val contactCount: Int = 0,
    val selected: Boolean = false,
    val bookset: BooksetLink? = null
)
