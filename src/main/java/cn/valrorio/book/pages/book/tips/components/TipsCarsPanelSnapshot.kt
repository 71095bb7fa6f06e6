/*
 * Bundles a panel state with its first visible item index, its scroll offset and its last reset
 * key.
 */
package cn.valrorio.book.pages.book.tips.components

internal data class TipsCarsPanelSnapshot(
    val state: TipsCarsPanelState,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
    val lastResetKey: String,
)
