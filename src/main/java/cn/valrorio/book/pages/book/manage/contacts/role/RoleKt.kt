/*
 * Posts a contact's new role in a book to the server through the shared HTTP manager as a suspend
 * call.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

/**
 * Reads the book id from the state when called; an item with an id of zero or less sends its own
 * role string as roleType.
 */
internal suspend fun postContactRole(
    userId: Long,
    targetId: Long,
    item: RoleItem,
    book: MutableState<RoleBookInfo>,
) = httpManager.post<Map<String, Any?>>(
    "accountBook/set/contact/role",
    mapOf(
        "userId" to userId,
        "bookId" to book.value.bookId,
        "targetId" to targetId,
        // Roles with an id are sent with the staff role type
        "roleType" to if (item.id > 0) "员工" else item.role,
        "roleId" to item.id
    )
)
