package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val emptyOnBack: () -> Unit = {}

internal val emptyOnEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

// Explains why the current user may not edit: closed account, viewing as another member, or overview book.
private fun showOverviewAuthTip(routeState: ProcedureRouteState) {
    val target = routeState.target
    if (routeState.closed) {
        Uni.showModal(
            content = "\u8be5\u8f66\u8f86\u5df2\u5c01\u8d26\uff01\u4ec5\u9650\u67e5\u770b\u65e0\u6cd5\u4fee\u6539\uff1b\u5982\u9700\u4fee\u6539\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u89e3\u5c01\u4e4b\u540e\u518d\u64cd\u4f5c\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    if (target != null) {
        // A blank name falls back to a fixed label so the message never has an empty gap.
        val name = target.name.ifBlank { "\u76ee\u6807\u6210\u5458" }
        Uni.showModal(
            content = "\u60a8\u6b63\u5728\u4ee5" + name + "\u7684\u8eab\u4efd\u67e5\u770b\u8f66\u8f86\u65e0\u6cd5\u64cd\u4f5c\uff01",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    // Reached only with closed false and target null, so from checkOverviewAuth this branch always
    // shows when the others did not.
    if (!routeState.overviewAuth) {
        Uni.showModal(
            content = "\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
    }
}

private fun checkOverviewAuth(routeState: ProcedureRouteState): Boolean {
    // Editing needs all three: not closed, no target member, and overviewAuth. showOverviewAuthTip
    // checks in that same order, so only the first failing reason is shown.
    val allowed = !routeState.closed && routeState.target == null && routeState.overviewAuth
    if (!allowed) {
        showOverviewAuthTip(routeState)
    }
    return allowed
}

internal fun allowEdit(editable: Boolean, routeState: ProcedureRouteState): Boolean {
    // The permission check runs first, so a denied user sees only the modal and never the toast as
    // well.
    if (!checkOverviewAuth(routeState)) {
        return false
    }
    if (!editable) {
        Uni.showToast("\u4e0d\u53ef\u4fee\u6539")
        return false
    }
    return true
}

internal fun updateItem(
    procedureMat: MutableState<List<ProcedureMatItem>>,
    index: Int,
    transform: (ProcedureMatItem) -> ProcedureMatItem,
) {
    // A new list is assigned so the state change is seen; an out-of-range index yields an
    // unchanged copy.
    procedureMat.value = procedureMat.value.mapIndexed { i, item ->
        if (i == index) transform(item) else item
    }
}

/**
 * Keeps the selected items in their list order.
 */
private fun selectedProcedureMat(procedureMat: MutableState<List<ProcedureMatItem>>): List<ProcedureSubmitItem> =
    procedureMat.value
        .filter { it.selected }
        .map { ProcedureSubmitItem(it.name, it.money) }

private fun dispatchCallback(
    routeState: ProcedureRouteState,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    list: List<ProcedureSubmitItem>,
) {
    // An empty selection is sent as an empty string rather than an empty list.
    val procedureMat: Any = if (list.isEmpty()) "" else list.map { it.toPayloadMap() }
    // "list" is always a list, possibly empty, while "procedureMat" may be "".
    EventUtil.fire(
        routeState.callbackId,
        mapOf(
            "procedureMat" to procedureMat,
            "list" to list.map { it.toPayloadMap() },
            "compulsoryInsurance" to compulsoryInsurance.value,
            "commercialInsurance" to commercialInsurance.value,
            "bill" to mapOf(
                "procedureMat" to procedureMat,
                "compulsoryInsurance" to compulsoryInsurance.value,
                "commercialInsurance" to commercialInsurance.value,
            ),
        ),
    )
}

internal fun onSaveTap(
    routeState: ProcedureRouteState,
    scope: CoroutineScope,
    procedureMat: MutableState<List<ProcedureMatItem>>,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) {
    // The keyboard is hidden even when saving is refused.
    Uni.hideKeyboard()
    if (!checkOverviewAuth(routeState)) {
        return
    }
    val list = selectedProcedureMat(procedureMat)
    // The callback fires before any submission, so the caller gets the selection even if the later
    // submit fails.
    dispatchCallback(routeState, compulsoryInsurance, commercialInsurance, list)
    // A bill that has not been saved yet only needs the callback; there is nothing to submit.
    if (routeState.bill.billId == 0L) {
        latestOnBack.value.invoke()
        return
    }
    scope.launch {
        submitProcedureMat(routeState, list) {
            // latestOnBack is read when invoked, so a newer onBack from recomposition is the one
            // called.
            latestOnBack.value.invoke()
        }
    }
}

@Composable
internal fun ProcedureNavSaveContent(
    text: String,
    routeState: ProcedureRouteState,
    procedureMat: MutableState<List<ProcedureMatItem>>,
    compulsoryInsurance: MutableState<String>,
    commercialInsurance: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    scope: CoroutineScope,
) {
    // The lambda is rebuilt only when one of these keys changes.
    val onSave = remember(routeState, procedureMat, compulsoryInsurance, commercialInsurance, latestOnBack, scope) {
        {
            onSaveTap(routeState, scope, procedureMat, compulsoryInsurance, commercialInsurance, latestOnBack)
        }
    }
    ProcedureNavSaveButton(text, onSave)
}

internal fun LazyListScope.procedureMatList(
    procedureMat: MutableState<List<ProcedureMatItem>>,
    largeBottomSpace: Boolean,
    itemContent: @Composable LazyItemScope.(index: Int, item: ProcedureMatItem) -> Unit,
) {
    itemsIndexed(procedureMat.value, itemContent = itemContent)
    item {
        // Trailing space so the last item can scroll clear of the bottom area.
        Spacer(Modifier.height(if (largeBottomSpace) 120.dp else 100.dp))
    }
}

internal fun onDatePickerConfirm(
    compulsoryInsurance: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    result: DatePickerSingleResult,
) {
    compulsoryInsurance.value = result.date
    showDatePicker.value = false
}

internal fun onDatePickerCancel(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = false
}

internal fun onDatePickerClose(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = false
}
