/*
 * Forwards all three states as they are to bookCommonMutiMemberMutiMemberPageSure, suspending
 * until that call returns.
 */
package cn.valrorio.book.pages.book.common.muti_member

internal suspend fun sureFromSecondBranch(
    contactList: androidx.compose.runtime.MutableState<List<MutiMemberContact>>,
    event: androidx.compose.runtime.MutableState<String>,
    latestOnBack: androidx.compose.runtime.State<() -> Unit>,
) {
    bookCommonMutiMemberMutiMemberPageSure(contactList, event, latestOnBack)
}
