/*
 * Reloads the share page context when the page resumes. It asks shouldForceReloadOnResume whether
 * the currently shown tab needs a forced reload, and it always requests a cache clear.
 */
package cn.valrorio.shop.pages.shop.share.shop

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.shop.pages.shop.share.shop.components.link.ShareShopLinkController
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShareShopMutiController
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterController
import cn.valrorio.shop.pages.shop.share.shop.components.qrcode.ShareShopQrcodeController

/**
 * This function suspends, so it must be called from a coroutine. The shop, identity status, share
 * auth, loaded-tab set and the four tab controllers go unchanged to reloadPageContext.
 */
internal suspend fun shopShareShopObserverReload(
    currentTabIndex: MutableIntState,
    entryStoreId: Long,
    shop: MutableState<Shop?>,
    userIdentityStatus: MutableState<String?>,
    context: Context,
    shareAuth: MutableIntState,
    loadedTabs: MutableSet<Int>,
    linkController: ShareShopLinkController,
    mutiController: ShareShopMutiController,
    posterController: ShareShopPosterController,
    qrcodeController: ShareShopQrcodeController
) {
    // Whether the reload is forced depends on the tab shown when the page resumes
    val forceReload = shouldForceReloadOnResume(currentTabIndex.intValue)
    // Only forceReload depends on the tab, and clearCache is fixed to true. The tab index is read
    // once before this call, so a tab change during the suspended reload does not change a
    // decision already taken.
    reloadPageContext(
        entryStoreId = entryStoreId,
        shop = shop,
        userIdentityStatus = userIdentityStatus,
        context = context,
        shareAuth = shareAuth,
        currentTabIndex = currentTabIndex,
        loadedTabs = loadedTabs,
        linkController = linkController,
        mutiController = mutiController,
        posterController = posterController,
        qrcodeController = qrcodeController,
        forceReload = forceReload,
        clearCache = true
    )
}
