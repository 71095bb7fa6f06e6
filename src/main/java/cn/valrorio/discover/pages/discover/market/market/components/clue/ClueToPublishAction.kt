/*
 * Captures the user, auth, navigation, scroll, filter, list and paging state of the clue screen as
 * a no-argument action that opens publishing through marketClueToPublish. The scroll and data
 * state travel with the call, so the callee can act on the screen's current position and list as
 * well as on navigation.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal class ClueToPublishAction(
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
                // Arguments are positional, so their order must match marketClueToPublish's
                // parameter list exactly.
                marketClueToPublish(
                userIdState,
                    isAuthState,
                    onNavigate,
                    returnStateKey,
                    listState,
                    chipScrollState,
                    paramsState,
                    dataListState,
                    pageInfoState
                )
    }
}
