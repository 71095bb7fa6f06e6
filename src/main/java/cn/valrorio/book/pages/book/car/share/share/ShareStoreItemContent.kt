/*
 * Builds the item content for a lazy list of stores: each index picks a store from stores and
 * renders it as a ShareStoreRow with the given colors. Both row callbacks capture that same store.
 * The state callback runs ShareStoreClickAction with the book and storesList states, and the go
 * callback runs ShareStoreBillAction with the bill state and latestOnBack. Both callbacks also
 * receive scope.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

/**
 * 分享页门店列表的条目内容：按下标取出门店并显示门店行。
 * @param stores 门店列表。
 * @param storesList 门店列表状态，供门店点击回调使用。
 * @return 供列表 items 使用的条目内容。
 */
fun ShareStoreItemContent(
    stores: List<ShareStoreItem>,
    panelBackground: Color,
    textPrimary: Color,
    textBody: Color,
    textSecondary: Color,
    dividerColor: Color,
    actionColor: Color,
    scope: CoroutineScope,
    book: MutableState<ShareBookItem>,
    storesList: MutableState<List<ShareStoreItem>>,
    bill: MutableState<ShareBill>,
    latestOnBack: androidx.compose.runtime.State<() -> Unit>
): @Composable LazyItemScope.(Int) -> Unit {
    // stores must cover every index the list asks for, or stores[index] throws.
    return { index: Int ->
        val item = stores[index]
        // === 门店行 ===
        ShareStoreRow(
            store = item,
            panelBackground = panelBackground,
            textPrimary = textPrimary,
            textBody = textBody,
            textSecondary = textSecondary,
            dividerColor = dividerColor,
            actionColor = actionColor,
            state = { ShareStoreClickAction(item, scope, book, storesList) },
            go = { ShareStoreBillAction(item, bill, scope, latestOnBack) }
        )
    }
}
