package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 提交评估。
 * @param bill 分享账单状态。
 * @param book 当前账本状态。
 * @param latestOnBack 最新的返回回调。
 */
suspend fun ShareAssessAction(
    bill: MutableState<ShareBill>,
    book: MutableState<ShareBookItem>,
    latestOnBack: State<() -> Unit>
): Unit {
    // Suspends until submitAssess finishes; it is handed the same state holders, so any updates it
    // makes go to the caller's states.
    submitAssess(bill, book, latestOnBack)
}
