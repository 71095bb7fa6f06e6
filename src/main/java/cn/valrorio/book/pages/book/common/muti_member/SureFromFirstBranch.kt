/*
 * Suspends while passing the contact list, event state and latest back callback straight to
 * bookCommonMutiMemberMutiMemberPageSure.
 */
package cn.valrorio.book.pages.book.common.muti_member

internal suspend fun sureFromFirstBranch(
    contactList: androidx.compose.runtime.MutableState<List<MutiMemberContact>>,
    event: androidx.compose.runtime.MutableState<String>,
    latestOnBack: androidx.compose.runtime.State<() -> Unit>,
) {
    bookCommonMutiMemberMutiMemberPageSure(contactList, event, latestOnBack)
}
