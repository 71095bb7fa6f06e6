/*
 * Pairs a tab's lookup key with the title shown for it.
 */
package cn.valrorio.shop.pages.shop.share.car

data class ShareCarTab(
    val key: String,
    val title: String
)
