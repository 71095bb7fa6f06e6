/*
 * Confirms an apply request by forwarding every argument, by name, to submitApplyWithFlow, adding
 * no logic of its own. The chosen flow and the page's shared Compose state holders go through
 * unchanged.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 确认申请
internal suspend fun confirmApply(
    flow: ChuruFlow,
    submitting: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<MutableList<UploadImageItem>>,
    order: MutableState<ChuruOrder?>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>
) {
    // The callee gets the caller's own MutableState objects, so any value it writes lands directly
    // in the page state. latestOnBack is a State, so its current value is read when it is used.
    submitApplyWithFlow(
        submitting = submitting,
        closed = closed,
        hasTarget = hasTarget,
        targetName = targetName,
        overviewAuth = overviewAuth,
        imgList = imgList,
        order = order,
        book = book,
        bill = bill,
        latestOnBack = latestOnBack,
        flow = flow
    )
}
