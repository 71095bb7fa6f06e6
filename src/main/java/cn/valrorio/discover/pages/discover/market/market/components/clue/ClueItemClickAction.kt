/*
 * Captures one clue item together with the list, scroll, filter, paging and user state of the clue
 * screen, and exposes them as a no-argument click handler. Invoking it passes everything to
 * marketClueOnItemClick, so the callee can read or record the screen's current position and data
 * before it navigates through onNavigate.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal class ClueItemClickAction(
    private val item: ClueItemUi,
    private val isMyClue: Boolean,
    private val userIdState: MutableState<Long>,
    private val isAuthState: MutableState<Boolean>,
    private val onNavigate: (String, Map<String, Any>?) -> Unit,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val chipScrollState: ScrollState,
    private val paramsState: MutableState<ClueParamsUi>,
    private val dataListState: MutableState<List<ClueItemUi>>,
    private val pageInfoState: MutableState<CluePageInfoUi>
) : () -> Unit {
    override fun invoke() {
                // Arguments are positional and item comes last here while it is first in the
                // constructor, so this order must match marketClueOnItemClick's parameter list
                // exactly.
                marketClueOnItemClick(
                    isMyClue,
                    userIdState,
                    isAuthState,
                    onNavigate,
                    returnStateKey,
                    listState,
                    chipScrollState,
                    paramsState,
                    dataListState,
                    pageInfoState,
                    item
                )
    }
}
