/*
 * Renders one lazy-list row per permission member: invoke takes the member at the given index and
 * builds a PermissionMemberRow from it, the colors and a toggle callback. The callback forwards
 * the new signing value to onToggleClick, together with the shared coroutine scope and the book,
 * contact list, contract type and version states. None of these states is passed to the row
 * directly.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class MemberItemContent(
    private val items: List<ContractPermissionMember>,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val dividerColor: Color,
    private val cardBackground: Color,
    private val coroutineScope: CoroutineScope,
    private val bookId: MutableLongState,
    private val contactList: MutableState<List<ContractPermissionMember>>,
    private val contractType: MutableState<String>,
    private val version: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Keyed on all six inputs, so the row keeps the same lambda across recompositions until
        // the member or one of the state holders changes.
        val onToggle = remember(coroutineScope, bookId, contactList, contractType, version, member) {
            { newCanSign: Int ->
                onToggleClick(
                    coroutineScope,
                    bookId,
                    contactList,
                    contractType,
                    version,
                    member,
                    newCanSign
                )
            }
        }
        PermissionMemberRow(
            member = member,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor,
            dividerColor = dividerColor,
            cardBackground = cardBackground,
            onToggleClick = onToggle
        )
    }
}
