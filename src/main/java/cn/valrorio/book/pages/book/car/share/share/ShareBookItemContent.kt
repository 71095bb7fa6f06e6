package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

/**
 * 分享页账本列表的条目内容：按下标取出账本并显示账本行。
 * @param books 账本列表。
 * @return 供列表 items 使用的条目内容。
 */
fun ShareBookItemContent(
    books: List<ShareBookItem>,
    panelBackground: Color,
    textPrimary: Color,
    textWeak: Color,
    dividerColor: Color,
    actionColor: Color,
    scope: CoroutineScope,
    bill: MutableState<ShareBill>,
    onNavigateState: State<() -> Unit>,
    latestOnBack: State<() -> Unit>
): @Composable LazyItemScope.(Int) -> Unit {
    // Indexes books directly, so the list passed here must be the same one whose size the list was
    // given; a shorter list throws.
    return { index: Int ->
        // === 分享账本行 ===
        val item = books[index]
        // onClick passes the item captured for this index, so selecting a row always submits
        // that row's book.
        ShareBookRow(
            item = item,
            panelBackground = panelBackground,
            primaryText = textPrimary,
            weakText = textWeak,
            dividerColor = dividerColor,
            arrowColor = actionColor,
            onClick = { ShareBookRowAction(item, scope, bill, onNavigateState, latestOnBack) },
        )
    }
}
