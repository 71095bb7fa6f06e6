package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the pass action only when the confirmation modal was accepted.
private fun onPassModalResult(
    scope: CoroutineScope,
    result: UniShowModalResult,
    pass: suspend CoroutineScope.() -> Unit
) {
    // A declined or dismissed modal does nothing, and pass is never launched.
    if (result.confirm) {
        scope.launch(block = pass)
    }
}

// Listens for proposer, approver and signature events while the effect is active.
private fun DisposableEffectScope.subscribeSelectChuruEvents(
    scope: CoroutineScope,
    onProposer: (Any?) -> Unit,
    onApprover: (Any?) -> Unit,
    onSignature: suspend CoroutineScope.(Any?) -> Unit
): DisposableEffectResult {
    val proposerSubscription = EventUtil.on("select-churu.proposer") { payload -> onProposer(payload) }
    val approverSubscription = EventUtil.on("select-churu.approver") { payload -> onApprover(payload) }
    // Event callbacks are not suspend, so the signature handler is launched in the given scope
    // rather than called directly.
    val signatureSubscription = EventUtil.on("churu.signature") { payload ->
        scope.launch { onSignature(payload) }
    }
    // All three subscriptions are removed when the effect leaves composition, so no handler runs
    // after the screen is gone.
    return onDispose {
        EventUtil.off(proposerSubscription)
        EventUtil.off(approverSubscription)
        EventUtil.off(signatureSubscription)
    }
}

@Composable
private fun SelectAllToggleText(
    allChurusSelect: MutableState<Boolean>,
    listItem: MutableState<List<SelectChuruListItem>>
) {
    Text(
        text = if (isAllSelected(allChurusSelect)) "取消全选" else "全部选择",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable(onClick = { toggleAll(allChurusSelect, listItem) }),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(16.0f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun SelectChuruList(
    listItem: MutableState<List<SelectChuruListItem>>,
    lazyListState: LazyListState,
    allChurusSelect: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageData: MutableState<SelectChuruCondition>
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = lazyListState,
        content = {
            val items = selectChuruItems(listItem)
            items(
                count = items.size,
                key = { index -> "${items[index].id}-${index}" },
                itemContent = { index ->
                    SelectChuruItemRow(items[index], listItem, allChurusSelect)
                }
            )
            item {
                // The footer is always the last item, after the rows, so it is shown even when the
                // list is empty.
                SelectChuruLoadMoreFooter(isLoading(loadingMore), pageState(pageData).isLastPage)
            }
        }
    )
}

private fun scrollToTop(scope: CoroutineScope, lazyListState: LazyListState) {
    scope.launch {
        // animateScrollToItem suspends, so it needs a launched coroutine.
        lazyListState.animateScrollToItem(0)
    }
}

private fun dismiss(visible: MutableState<Boolean>) {
    // Only the visibility state is cleared. Whatever observes it decides what hiding means.
    visible.value = false
}

private fun refreshAll(
    scope: CoroutineScope,
    lazyListState: LazyListState,
    listItem: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    stateValid: MutableState<Boolean>,
    accountGrantType: MutableState<Boolean>,
    pageData: MutableState<SelectChuruCondition>,
    roundInvalidDialogShown: MutableState<Boolean>,
    stopPageLoad: MutableState<Boolean>,
    allChurusSelect: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    signing: MutableState<Boolean>
) {
    // All state is passed on unchanged, so this behaves exactly like refresh.
    refresh(
        scope = scope,
        lazyListState = lazyListState,
        listItem = listItem,
        loading = loading,
        loadingMore = loadingMore,
        stateValid = stateValid,
        accountGrantType = accountGrantType,
        pageData = pageData,
        roundInvalidDialogShown = roundInvalidDialogShown,
        stopPageLoad = stopPageLoad,
        allChurusSelect = allChurusSelect,
        refreshing = refreshing,
        signing = signing
    )
}

@Composable
fun CashbookShenpiSelectChuruPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {}
) {
    // Every argument has a default, so the builder can be called with none.
    SelectChuru(
        params = params,
        onNavigate = onNavigate,
        onBack = onBack
    )
}
