/*
 * Asks reloadPageContext for a full reload of the share page context, with forceReload and
 * clearCache both set to true, so the request is the same whichever tab is showing.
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
 * Unlike the resume path, this makes no tab-based decision. currentTabIndex is passed only so
 * reloadPageContext can use it. The function suspends, so callers must run it inside a coroutine.
 */
private suspend fun shopShareShopObserverReloadAll(
    entryStoreId: Long,
    shop: MutableState<Shop?>,
    userIdentityStatus: MutableState<String?>,
    context: Context,
    shareAuth: MutableIntState,
    currentTabIndex: MutableIntState,
    loadedTabs: MutableSet<Int>,
    linkController: ShareShopLinkController,
    mutiController: ShareShopMutiController,
    posterController: ShareShopPosterController,
    qrcodeController: ShareShopQrcodeController
) {
    // Both flags are constants, so every call makes the same forced, cache-clearing request for
    // the given entryStoreId and controllers.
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
        forceReload = true,
        clearCache = true
    )
}
