package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun onPrice(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    shop: Shop,
    shareName: String
) {
    // Cycle through the four fuzzy price modes
    var i = state.fuzzyIndex
    // Steps 0 → 1 → 2 → 3 → 0. Any value of 3 or more wraps to 0.
    if (i >= 3) i = 0 else i++
    state.fuzzyIndex = i
    Uni.showToast(
        "全店模糊标价：${when (state.fuzzyIndex) {
            0 -> "不处理"
            1 -> "00.xx万"
            2 -> "0x.00万"
            else -> "面议"
        }}"
    )
    // The QR is fetched again with refresh so it reflects the new price mode.
    scope.launch {
        getQr(state, shop, shareName, refresh = true)
    }
}

fun onShop(
    state: ShareShopPosterState,
    shop: Shop,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Falls back to the passed shop when none is selected.
    val payloadShop = state.currentShop ?: shop
    onNavigate(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "fuzzyPriceType" to state.fuzzyIndex,
            "storeId" to getStoreId(state, shop),
            "shop" to payloadShop
        )
    )
}

fun onType(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    typeIndex: Int
) {
    // Ignores out-of-range or unchanged indices. A new category always restarts at its first item.
    if (typeIndex < 0 || typeIndex >= state.categories.size || state.typeIndex == typeIndex) return
    state.typeIndex = typeIndex
    state.selectedIndex = 0
    controller.cachedTypeIndex = typeIndex
    controller.cachedSelectedIndex = 0
}

private fun buildPreviewPayload(
    state: ShareShopPosterState,
    showLang: Boolean,
    shop: Shop,
    typeIndex: Int,
    selectedIndex: Int,
    shareName: String
): Map<String, Any?>? {
    // Returns null when either index is out of range, so callers never build a partial payload.
    val list = state.categories.getOrNull(typeIndex) ?: return null
    val item = list.list.getOrNull(selectedIndex) ?: return null
    val normalizedItem = item.source.normalize(list.name)
    return mapOf(
        "name" to normalizedItem.displayTypeName(),
        "img" to normalizedItem.posterImageUrl(),
        "qr" to shareName,
        "poster" to normalizedItem.toPreviewPosterCompose(shareName),
        "typeLength" to (state.categories.size - 1).coerceAtLeast(0),
        "typeIndex" to typeIndex,
        "selectedIndex" to selectedIndex,
        "index" to (list.list.size - 1).coerceAtLeast(0),
        "showLang" to (showLang || showPreviewLanguageRow(state, shop)),
        "shopSwitchLang" to showPreviewLanguageRow(state, shop)
    )
}

private fun buildPreviewGroups(
    state: ShareShopPosterState,
    showLang: Boolean,
    shop: Shop,
    shareName: String
): List<List<Map<String, Any?>>> {
    return state.categories.mapIndexed { typeIndex, category ->
        category.list.mapIndexedNotNull { selectedIndex, _ ->
            buildPreviewPayload(
                state = state,
                showLang = showLang,
                shop = shop,
                typeIndex = typeIndex,
                selectedIndex = selectedIndex,
                shareName = shareName
            )
        }
    }
}

private fun openPreview(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shareName: String,
    showLang: Boolean,
    typeIndex: Int = state.typeIndex,
    selectedIndex: Int = state.selectedIndex
) {
    scope.launch {
        val qr = getQr(state, shop, shareName)
        // A blank QR stops the preview with a failure toast.
        if (qr.isBlank()) {
            Uni.showFailToast("分享失败")
            return@launch
        }
        // Passes the resolved QR, not the raw shareName, into the payload.
        var params = buildPreviewPayload(
            state = state,
            showLang = showLang,
            shop = shop,
            typeIndex = typeIndex,
            selectedIndex = selectedIndex,
            shareName = qr
        ) ?: return@launch
        // Holds one payload per poster, grouped in category order. Empty categories give empty
        // groups.
        params = params + ("previewGroups" to buildPreviewGroups(state, showLang, shop, qr))
        controller.cachedStoreId = getStoreId(state, shop)
        controller.cachedIntroduce = state.introduce
        // The bridge is registered before navigating to the preview page.
        ShareShopPosterPreviewEventBridge.ensureRegistered()
        onNavigate("pages/shop/share/preview/shop_poster/shop_poster", params)
    }
}

fun onSelected(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shareName: String,
    showLang: Boolean,
    typeIndex: Int,
    selectedIndex: Int
) {
    if (typeIndex < 0 || typeIndex >= state.categories.size) return
    val list = state.categories[typeIndex]
    if (selectedIndex < 0 || selectedIndex >= list.list.size) return
    // Make sure every poster up to the selected one is rendered
    val currentRenderCount = state.categories.take(typeIndex).sumOf { it.list.size } + selectedIndex + 1
    if (currentRenderCount > state.posterBatchRenderCount) {
        state.posterBatchRenderCount = currentRenderCount
        scheduleNextPosterBatch(state, scope)
    }
    // A tap on the poster that is already selected opens the preview. Any other tap only moves the
    // selection.
    if (state.typeIndex == typeIndex && state.selectedIndex == selectedIndex) {
        openPreview(
            state = state,
            scope = scope,
            controller = controller,
            onNavigate = onNavigate,
            shop = shop,
            shareName = shareName,
            showLang = showLang,
            typeIndex = typeIndex,
            selectedIndex = selectedIndex
        )
        return
    }
    state.typeIndex = typeIndex
    state.selectedIndex = selectedIndex
    controller.cachedTypeIndex = typeIndex
    controller.cachedSelectedIndex = selectedIndex
}

fun onTakePoster(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    state: ShareShopPosterState,
    shop: Shop
) {
    val storeId = getStoreId(state, shop)
    // A store id of zero or less means no store has been chosen.
    if (storeId <= 0L) {
        Uni.showFailToast("请先选择店铺")
        return
    }
    onNavigate("pages/shop/share/modify/takephoto/takephoto", mapOf("storeId" to storeId))
}
