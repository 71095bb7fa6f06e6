/*
 * Suspending callable holding six Compose states and a logger. On invoke it forwards them to
 * initMembers in constructor order, with a final false argument. The state objects are shared, not
 * copied, so any writes initMembers makes land in the caller's state.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class ContactsInitTask(
    private val bookset: MutableState<ContactsBooksetInfo>,
    private val loading: MutableState<Boolean>,
    private val members: MutableState<List<MemberItem>>,
    private val bsId: MutableState<Long>,
    private val lastAliasSyncTime: MutableState<Long>,
    private val logger: Logger,
    private val applyList: MutableState<List<ApplyItem>>
) {
    suspend operator fun invoke() { initMembers(bookset, loading, members, bsId, lastAliasSyncTime, logger, applyList, false) }
}
