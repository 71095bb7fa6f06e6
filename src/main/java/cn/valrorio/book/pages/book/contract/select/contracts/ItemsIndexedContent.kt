/*
 * Renders one entry of a lazy list of contract choices. Each invoke call takes the item at the
 * given index and builds a click handler that hands that item and the shared page state to
 * cashbookContractSelectContractsContractsPageOnItemClick. It then emits ContractSelectItem and a
 * thin divider. The callbacks are passed on as State holders, not as their current values.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItem
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.services.getUserService

class ItemsIndexedContent(
    private val items: List<ContractSelectItemData>,
    private val latestOnBack: State<() -> Unit>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    private val eventName: MutableState<String>,
    private val target: MutableState<Map<String, Any>>,
    private val closed: MutableState<Boolean>,
    private val book: MutableState<ContractsBookInfo>,
    private val contract: MutableState<ContractSelectItemData>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val data = items[index]
        // Looked up again on each invoke call and passed to the row.
        val curUserId = getUserService().getUser().userId
        // Keyed on the two State holders and the item, so the same lambda is kept across
        // recompositions until one of them changes; the other fields are captured without being
        // keys.
        val onClick = remember(latestOnBack, latestOnNavigate, data) {
            {
                cashbookContractSelectContractsContractsPageOnItemClick(
                    eventName = eventName,
                    onBack = latestOnBack,
                    onNavigate = latestOnNavigate,
                    target = target,
                    closed = closed,
                    book = book,
                    contract = contract,
                    item = data,
                )
            }
        }
        ContractSelectItem(
            data = data,
            curUserId = curUserId,
            onClick = onClick,
        )
        // Half-dp divider emitted after every row, the last one included.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC)),
        )
    }
}
