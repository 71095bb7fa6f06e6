/*
 * Voids a request by suspending while submitCancel runs. It passes through the caller's state
 * holders, history and the current back action.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 提交作废
internal suspend fun runSubmitCancel(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    historyList: MutableState<List<ChuruOrder>>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>
) {
    // Arguments are forwarded by name with no change, so the callee writes straight into the
    // caller's state.
    submitCancel(
        closed = closed,
        hasTarget = hasTarget,
        targetName = targetName,
        overviewAuth = overviewAuth,
        historyList = historyList,
        book = book,
        bill = bill,
        latestOnBack = latestOnBack
    )
}
