/*
 * Loads the next page as the list nears its end: for a given index it checks the list size, the
 * loading flags and the last-page flag, then passes the shared page states to
 * invokeShenpiSelectLoadMore.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 选择页滚动加载更多回调：接近列表末尾（最后 3 项内）且未在加载、非最后一页时加载下一页。
 */
internal class ShenpiSelectScrollLoader(
    private val listState: LazyListState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val condition: MutableState<SelectCondition>,
    private val scope: CoroutineScope,
    private val param: MutableState<SelectParam>,
    private val refreshing: MutableState<Boolean>,
    private val list: MutableState<List<SelectListItem>>,
    private val currentBookPerson: MutableState<SelectPerson?>,
    private val isManager: MutableState<Boolean>,
    private val startButtonText: MutableState<String?>,
    private val endButtonText: MutableState<String?>,
    private val allSelected: MutableState<Boolean>,
) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        val totalItems = listState.layoutInfo.totalItemsCount
        // With 20 items the threshold is 17, so index 17 triggers a load and index 16 does not.
        // The totalItems > 0 check stops an empty list, whose threshold would be -3, from always
        // matching. The call is skipped while either loading flag is set, and no further load is
        // made once isLastPage is true.
        if (totalItems > 0 && index >= totalItems - 3 && !loading.value && !loadingMore.value && !condition.value.isLastPage) {
            invokeShenpiSelectLoadMore(
                scope,
                param,
                refreshing,
                loadingMore,
                condition,
                list,
                loading,
                currentBookPerson,
                isManager,
                startButtonText,
                endButtonText,
                allSelected,
            )
        }
    }
}
