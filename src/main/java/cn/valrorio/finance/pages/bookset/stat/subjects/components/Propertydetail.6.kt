package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun leavePage(onBack: () -> Unit) {
    // The cache is cleared before going back, so the next visit starts from fresh filters instead
    // of restoring this list and scroll position.
    PropertyDetailPageStateCache.clear()
    onBack()
}

// Saves the current page state before navigating to the voucher page.
private fun openVoucher(
    navigateTo: (String, Map<String, Any>) -> Unit,
    pageNo: MutableLongState,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    row: PropertyDetailRow
) {
    Uni.hideKeyboard()
    // A row without a positive voucher id can't be opened, so this returns before saving state and
    // leaves the cached page untouched; the keyboard is still hidden first.
    if (row.vid <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    // Saving happens only after the id check passes, right before navigation, so the restored list
    // matches what the user left.
    savePageState(pageNo, paramState, keywordState, routeState, pageInfoState, rowsState, subjectsState)
    navigateTo("pages/bookset/voucher/voucher", mapOf("id" to row.vid))
}

private fun updateKeyword(
    paramState: MutableState<PropertyDetailParam>,
    pageNo: MutableLongState,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    value: String
) {
    // The keyword goes into the request param and is saved right away, so coming back from a
    // voucher keeps the typed text even if no search was run.
    writeParam(paramState, readParam(paramState).copy(keyword = value))
    savePageState(pageNo, paramState, keywordState, routeState, pageInfoState, rowsState, subjectsState)
}

private fun openStartDatePicker(
    controller: LabelPickerController,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    scope: CoroutineScope,
    pageNo: MutableLongState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    listState: LazyListState,
    requestId: Long,
    logger: Logger,
    showGoTopState: MutableState<Boolean>
) {
    // The two date pickers differ only in the field key passed last, "sdate" here and "edate" for
    // the end date.
    openDatePicker(
        controller, paramState, keywordState, routeState, scope, pageNo, pageInfoState, rowsState,
        subjectsState, loadingState, refreshingState, listState, requestId, logger, showGoTopState, "sdate"
    )
}

private fun openEndDatePicker(
    controller: LabelPickerController,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    scope: CoroutineScope,
    pageNo: MutableLongState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    listState: LazyListState,
    requestId: Long,
    logger: Logger,
    showGoTopState: MutableState<Boolean>
) {
    openDatePicker(
        controller, paramState, keywordState, routeState, scope, pageNo, pageInfoState, rowsState,
        subjectsState, loadingState, refreshingState, listState, requestId, logger, showGoTopState, "edate"
    )
}

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    // scrollToItem is a suspend call, so it needs a coroutine; it jumps without animation.
    scope.launch {
        listState.scrollToItem(0)
    }
}

@Composable
private fun PropertyDetailContent(
    title: String,
    param: PropertyDetailParam,
    info: PropertyDetailPageInfo,
    list: List<PropertyDetailRow>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    isShowGoTop: Boolean,
    listState: LazyListState,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSortClick: () -> Unit,
    onRefresh: () -> Unit,
    onGoTop: () -> Unit,
    onRowClick: (PropertyDetailRow) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = title,
            onBack = onBack
        )
        FilterSearchRow(
            param = param,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        HeaderRow(onSortClick = onSortClick)

        // weight(1f) gives the list all the height left below the nav bar, filter row and header.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // With no rows only the empty state is shown, so pull-to-refresh is not available
            // until at least one row is loaded.
            if (list.isEmpty()) {
                EmptyState(isLoading)
            } else {
                Refresher(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    refresherContent(
                        listState = listState,
                        list = list,
                        onRowClick = onRowClick,
                        isLoadingMore = isLoadingMore,
                        info = info,
                        boxScope = this
                    )
                }
            }

            // Drawn after the list inside the same Box so it sits on top; the 70dp bottom padding
            // lifts it above the bottom of the list area.
            if (isShowGoTop) {
                // The corner radius equals the 42.5dp size, which clips it to a circle, and the
                // null indication means a tap shows no ripple.
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(RoundedCornerShape(42.5.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onGoTop
                        ),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
