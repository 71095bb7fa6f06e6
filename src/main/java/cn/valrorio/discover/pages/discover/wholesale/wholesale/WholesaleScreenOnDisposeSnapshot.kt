/*
 * When the screen's disposable effect ends, dispose copies the current values out of the shared
 * state holders and list positions into one WholesaleReturnSnapshot and hands it to
 * WholesaleReturnStateStore. It then turns off six event subscriptions, each by event name and id.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil

// Saves the screen state for a later return and unsubscribes the screen's events.
internal class WholesaleScreenOnDisposeSnapshot(
    private val runtimeUserId: Long,
    private val smoothList: SmoothPagedListDataSource<WholesaleCarRow>,
    private val listState: LazyListState,
    private val selectedScrollState: ScrollState,
    private val locationSub: String,
    private val brandSub: String,
    private val filterSub: String,
    private val environmentalStandardSub: String,
    private val returnShakeSub: String,
    private val routeTransitionSub: String,
    private val param: MutableState<WholesaleParam>,
    private val condition: MutableState<WholesaleCondition>,
    private val showBtn: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val pendingShakeKey: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The snapshot is saved before any event is turned off, and loaded is always true. Only
        // the first ten contiguous rows go into list, so 25 loaded rows leave 10 there, while
        // smoothList is passed as the same object. listIndex 7 with listOffset 120 means item 7 is
        // the first visible item, scrolled 120 pixels past its top.
        WholesaleReturnStateStore.save(
            WholesaleReturnSnapshot(
                userId = runtimeUserId,
                param = param.value,
                condition = condition.value,
                list = smoothList.contiguousLoadedItems().take(10),
                smoothList = smoothList,
                showBtn = showBtn.value,
                loadFailed = loadFailed.value,
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset,
                selectedScroll = selectedScrollState.value,
                loaded = true,
                pendingShakeKey = pendingShakeKey.value
            )
        )
        // Each call pairs an event name with the id this screen holds for that subscription; the
        // returnShake id goes with the wholesale-car event.
        EventUtil.off("wholesale.location", locationSub)
        EventUtil.off("wholesale.brand", brandSub)
        EventUtil.off("wholesale.filter", filterSub)
        EventUtil.off("wholesale.environmentalStandard", environmentalStandardSub)
        EventUtil.off("wholesale-car", returnShakeSub)
        EventUtil.off("main.routeTransition.finished", routeTransitionSub)
    }
}
