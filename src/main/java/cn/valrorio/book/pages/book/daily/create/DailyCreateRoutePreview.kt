/*
 * Pairs an initial create-page state with a flag for whether it can render immediately.
 */
package cn.valrorio.book.pages.book.daily.create

data class DailyCreateRoutePreview(
    val state: DailyCreateInitialState,
    val canRenderImmediately: Boolean,
)
