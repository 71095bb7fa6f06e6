/*
 * Cleans up the records page when its disposable effect ends. dispose first passes the scroll
 * state, loaded records, page number, last-page flag and loaded flag to recordsPageSavePageCache
 * under cacheKey. It then unsubscribes four EventUtil listeners, each by event name and id, and
 * finally calls cancelBookChangeListener.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

/**
 * 退出时保存页面缓存，并注销流水列表的事件监听。
 */
internal class RecordsPageDisposableEffect internal constructor(
    private val userInfoSubscriptionId: String,
    private val booksetReloadSubscriptionId: String,
    private val booksetSwitchSubscriptionId: String,
    private val routeTransitionSubscriptionId: String,
    private val cancelBookChangeListener: () -> Unit,
    private val cacheKey: String,
    private val listState: LazyListState,
    private val recordsList: MutableState<List<PaymentRecordItem>>,
    private val pageNum: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state holders are read here at disposal time, so the cache gets their latest values,
        // not the values from when this object was built.
        recordsPageSavePageCache(
            cacheKey = cacheKey,
            listState = listState,
            recordsList = recordsList,
            pageNum = pageNum,
            isLastPage = isLastPage,
            loaded = loaded,
        )
        EventUtil.off("user.info.updated", userInfoSubscriptionId)
        EventUtil.off("bookset.reload", booksetReloadSubscriptionId)
        EventUtil.off("bookset.switch", booksetSwitchSubscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscriptionId)
        cancelBookChangeListener()
    }
}
