/*
 * Sends the request that adds an applier to a book as a member, with the chosen role and date
 * ranges.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

import cn.valrorio.core.services.httpManager

/**
 * Takes the book id and the applier id from their own objects and the rest from the edited contact
 * info; unlike toRouteMap, nickname and portrait are not sent, and the reply is returned as a
 * string-keyed map.
 */
internal suspend fun postAddMember(
    userId: Long,
    currentBook: SelectRoleBookInfo,
    currentApplier: SelectRoleApplier,
    currentInfo: SelectRoleContactInfo,
): Map<String, Any> = httpManager.post(
    "accountBook/addMember",
    mapOf(
        "userId" to userId,
        "bookId" to currentBook.bookId,
        "applyId" to currentApplier.id,
        "name" to currentInfo.name,
        "phone" to currentInfo.phone,
        "role" to currentInfo.role,
        "roleId" to currentInfo.roleId,
        "roleName" to currentInfo.roleName,
        "startDate" to currentInfo.startDate,
        "endDate" to currentInfo.endDate,
        "soldStartDate" to currentInfo.soldStartDate,
        "soldEndDate" to currentInfo.soldEndDate,
        "dailyStartDate" to currentInfo.dailyStartDate,
        "dailyEndDate" to currentInfo.dailyEndDate,
    ),
)
