/*
 * Immutable menu entry pairing a display title with a type and a total flag.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.live

internal data class LiveMenuItem(
    val title: String,
    val type: String,
    val total: Boolean,
)
