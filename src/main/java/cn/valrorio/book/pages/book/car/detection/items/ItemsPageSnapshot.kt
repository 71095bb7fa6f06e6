/*
 * Bundles an items page state with an integer scroll value, so ItemsPageStateCache can save and
 * restore them together.
 */
package cn.valrorio.book.pages.book.car.detection.items

data class ItemsPageSnapshot(
    val state: ItemsPageState,
    val scrollValue: Int
)
