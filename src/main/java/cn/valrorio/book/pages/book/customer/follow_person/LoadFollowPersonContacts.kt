/*
 * Suspends to fetch the book's contacts via getContactsV2, passing false, and maps each one with
 * toFollowPersonContactItem.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import cn.valrorio.book.services.bookContactService

internal suspend fun loadFollowPersonContacts(
  routeState: FollowPersonRouteState,
): List<FollowPersonContactItem> {
  return bookContactService.getContactsV2(
    routeState.bookId,
    false,
  ).map(::toFollowPersonContactItem)
}
