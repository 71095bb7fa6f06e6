/*
 * Draws one member row of a lazy list, looking up the row by index in items and passing its click
 * to onMemberClick.
 */
package cn.valrorio.finance.pages.bookset.manage.transfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class TransferItemContent(
    private val items: List<TransferMember>,
    private val members: List<TransferMember>,
    private val onMemberClick: (TransferMember) -> Unit
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val item = items[index]
        MemberRow(
            member = item,
            showDivider = index < members.lastIndex,
            onClick = remember(onMemberClick, item) { { onMemberClick(item) } }
        )
    }
}
