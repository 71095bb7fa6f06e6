/*
 * Holds the same six states and logger as ContactsInitTask and makes the identical initMembers
 * call, including the trailing false. Given the same inputs, the two tasks therefore make the same
 * call.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class MembersInitTask(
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
