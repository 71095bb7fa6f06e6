/*
 * Approves a flow step by delegating to handleAppr with the caller's state holders, suspending
 * until that call finishes.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 流程审批（通过）
internal suspend fun passApproval(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    historyList: MutableState<List<ChuruOrder>>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>
) {
    // pass = true is the only value this wrapper fixes. Every other argument is the caller's
    // state, handed on unchanged.
    handleAppr(
        closed = closed,
        hasTarget = hasTarget,
        targetName = targetName,
        overviewAuth = overviewAuth,
        historyList = historyList,
        book = book,
        bill = bill,
        latestOnBack = latestOnBack,
        pass = true
    )
}
