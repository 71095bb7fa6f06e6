package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 以被点击账本的 ID 提交账本选择。
 * @param book 被点击的账本。
 * @param bill 分享账单状态。
 * @param onBack 最新的返回回调。
 */
suspend fun ShareBookClickAction(
    book: ShareBookItem,
    bill: MutableState<ShareBill>,
    onBack: State<() -> Unit>
): Unit {
    // Only the book's bookId is passed on; other fields of the clicked book are not used here.
    submitBook(bill, onBack, book.bookId)
}
