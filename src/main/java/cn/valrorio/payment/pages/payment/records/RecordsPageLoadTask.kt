/*
 * Wraps one first-page load of the records list as a suspend call. invoke forwards the captured
 * cache key, title and state holders to recordsPageLoadRecords, with isLoadMore fixed to false.
 * The holders are MutableState objects passed by reference, so the loader works on the same state
 * the page reads.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 加载流水列表数据。
 */
internal class RecordsPageLoadTask internal constructor(
    private val cacheKey: String,
    private val isLoading: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val recordsList: MutableState<List<PaymentRecordItem>>,
    private val pageNum: MutableIntState,
    private val loaded: MutableState<Boolean>,
    private val title: String,
) {
    suspend fun invoke() {
        recordsPageLoadRecords(
            cacheKey = cacheKey,
            isLoading = isLoading,
            isLastPage = isLastPage,
            recordsList = recordsList,
            pageNum = pageNum,
            loaded = loaded,
            title = title,
            isLoadMore = false,
        )
    }
}
