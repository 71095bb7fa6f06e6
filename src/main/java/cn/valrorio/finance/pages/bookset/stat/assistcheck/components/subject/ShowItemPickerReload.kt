/*
 * Keeps the subject list's shared loading, paging, scroll and query state and, when invoked,
 * reloads the list by forwarding that state to assistcheckSubjectReload. It makes the same call as
 * OpenDatePickerReload.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

class ShowItemPickerReload(
    private val isLoading: MutableState<Boolean>,
    private val subjects: MutableState<List<SubjectRow>>,
    private val listState: LazyListState,
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val pageInfo: MutableState<SubjectPageInfo>,
    private val typeId: MutableState<Any?>,
    private val queryParam: MutableState<SubjectQueryParam>,
    private val categoryList: MutableState<List<SubjectCategoryItem>>,
    private val dateList: MutableState<List<String>>,
    private val isLoadingMore: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The final true is passed on each call. All other arguments are the held state objects,
        // so the reload sees their current values at call time.
        assistcheckSubjectReload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore, true)
    }
}
