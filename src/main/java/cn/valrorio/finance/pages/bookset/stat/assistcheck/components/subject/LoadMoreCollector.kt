/*
 * Collects emitted item indices and, when one reaches the final loaded row, starts a next-page
 * load through assistcheckSubjectLoadMore. It hands that call all the list, paging, loading-flag
 * and query state it holds, and that state is shared with the reload wrappers. The call is skipped
 * while isLoading is true or once the page info marks the last page.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** 收到的索引到达列表末项、且未到最后一页并未在加载时，触发加载更多 */
class LoadMoreCollector(
    private val subjects: MutableState<List<SubjectRow>>,
    private val pageInfo: MutableState<SubjectPageInfo>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val typeId: MutableState<Any?>,
    private val queryParam: MutableState<SubjectQueryParam>,
    private val categoryList: MutableState<List<SubjectCategoryItem>>,
    private val dateList: MutableState<List<String>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 rows, an index of 19 or higher passes this check. An empty list never passes it,
        // so an empty result never asks for more pages.
        if (subjects.value.isNotEmpty() && value >= subjects.value.size - 1) {
            if (!pageInfo.value.lastPage && !isLoading.value) {
                assistcheckSubjectLoadMore(scope, isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, categoryList, dateList)
            }
        }
    }
}
