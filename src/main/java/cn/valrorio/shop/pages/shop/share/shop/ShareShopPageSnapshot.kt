/*
 * Immutable record of the share shop page's view state; its defaults describe a fresh page on the
 * first tab with no tabs loaded.
 */
package cn.valrorio.shop.pages.shop.share.shop

import cn.valrorio.common.components.ShareLayoutLanguageCode

internal data class ShareShopPageSnapshot(
    val currentTabIndex: Int = 0,
    val posterRefreshTick: Int = 0,
    val showLang: Boolean = false,
    val shareLanguageCode: ShareLayoutLanguageCode = ShareLayoutLanguageCode.Zh,
    val loadedTabs: Set<Int> = emptySet(),
)
