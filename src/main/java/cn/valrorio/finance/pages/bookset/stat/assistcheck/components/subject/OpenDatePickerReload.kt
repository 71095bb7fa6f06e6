/*
 * Holds the shared list, scroll, paging, query and loading state and, when invoked, passes all of
 * it to assistcheckSubjectReload with a final argument of true. It works the same way as
 * ShowItemPickerReload.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

class OpenDatePickerReload(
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
        // The arguments follow assistcheckSubjectReload's parameter order, not the constructor's.
        // Here isLoadingMore comes after dateList, and pageInfo comes before typeId.
        assistcheckSubjectReload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore, true)
    }
}
