/*
 * Bundles what is needed to open one record card into a no-argument click callback. Each instance
 * captures the tapped item and its list index, along with the page's shared state holders,
 * coroutine scope and navigation callback. A separate instance per card lets each row take a plain
 * () -> Unit while the state objects stay shared across rows.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 封装流水卡片的跳转动作。
 */
internal class RecordsPageOpenRecordAction internal constructor(
    private val item: PaymentRecordItem,
    private val index: Int,
    private val scope: CoroutineScope,
    private val navigationTransitionRequestId: MutableLongState,
    private val cacheKey: String,
    private val listState: LazyListState,
    private val recordsList: MutableState<List<PaymentRecordItem>>,
    private val pageNum: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val navigationPressedRecordKey: MutableState<String>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
) : () -> Unit {
    /**
     * Does no work of its own: everything is handed unchanged to recordsPageOpenRecord, which sets
     * any ordering of cache saving and navigation.
     */
    override fun invoke() {
        recordsPageOpenRecord(
            scope = scope,
            navigationTransitionRequestId = navigationTransitionRequestId,
            cacheKey = cacheKey,
            listState = listState,
            recordsList = recordsList,
            pageNum = pageNum,
            isLastPage = isLastPage,
            loaded = loaded,
            navigationPressedRecordKey = navigationPressedRecordKey,
            onNavigate = onNavigate,
            item = item,
            index = index,
        )
    }
}
