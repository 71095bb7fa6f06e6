/*
 * Suspends until the book service's VIP check on the current runtime user returns its result.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService

internal suspend fun isStoreAllowed(): Boolean {
    return getBookService().verifyVIP(getUserService().runtimeUserId)
}
