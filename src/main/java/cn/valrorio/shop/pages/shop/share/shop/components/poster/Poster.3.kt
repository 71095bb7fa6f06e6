package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val CustomPosterPayloadKey = "shopPosterCustomPayload"

private fun ShareShopPosterState.getStoreId(shop: Shop?): Long {
    val current = currentShop ?: shop
    // The current shop takes precedence over the argument, and its store id is used only when
    // positive; otherwise the service's store id applies.
    return if ((current?.storeId ?: 0) > 0) current!!.storeId.toLong() else shopService.getStoreId()
}

private fun ShareShopPosterState.showPreviewLanguageRow(shop: Shop?): Boolean {
    val current = currentShop ?: shop
    return current?.switchLang ?: false
}

private fun ShareShopPosterState.initIntroduce(index: Int) {
    introduceIndex = index
    val computed = when (index) {
        0 -> {
            val current = currentShop
            val storeName = current?.storeName ?: ""
            "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        }
        1 -> "新到车辆！欢迎进店选购，每一辆都是精挑细选，车辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询！"
        else -> ""
    }
    introduce = computed
}

private fun ShareShopPosterController.applyCustomPoster(state: ShareShopPosterState, item: ShopPosterItem) {
    val customPoster = item.normalize("默认海报")
    cachedPendingCustomPoster = customPoster
    state.categories = state.categories
        .insertPosterToHead(customPoster)
        .reindexPosterItems()
    // The custom poster now sits at the head, so selection moves to it.
    state.typeIndex = 0
    state.selectedIndex = 0
    val totalPosterCount = state.categories.sumOf { it.list.size }.coerceAtLeast(1)
    state.posterBatchRenderCount = maxOf(state.posterBatchRenderCount, 10)
        .coerceAtMost(totalPosterCount)
    state.refreshKey++
    cachedCategories = state.categories
    cachedInitialized = true
    cachedTypeIndex = state.typeIndex
    cachedSelectedIndex = state.selectedIndex
}

private fun ShareShopPosterController.handleCustomPosterPayload(
    state: ShareShopPosterState,
    shop: Shop?,
    payload: Map<String, Any?>
): Boolean {
    val payloadStoreId = payload["storeId"].asLong()
    val currentStoreId = state.getStoreId(shop)
    // A non-positive store id on either side counts as a match, so a payload without a store id is
    // always applied.
    val isSameStore = payloadStoreId <= 0L ||
        currentStoreId <= 0L ||
        payloadStoreId == currentStoreId
    // A payload meant for another store counts as handled but is not applied.
    if (!isSameStore) {
        return true
    }
    val customPoster = payload.asCustomPosterEventItem() ?: return false
    applyCustomPoster(state, customPoster)
    return true
}

private fun ShareShopPosterController.consumeCustomPosterPayload(
    context: Context,
    state: ShareShopPosterState,
    shop: Shop?
): Boolean {
    val cache = StorageUtil.getInstance(context)
    val rawPayload = cache.get(CustomPosterPayloadKey, "").asString()
    if (rawPayload.isBlank()) return false
    val payload = runCatching {
        JSONObject(rawPayload).toMap()
    }.getOrNull()
    // The stored payload is cleared even when parsing fails, so each payload is read at most once
    // and a malformed one is dropped.
    cache.put(CustomPosterPayloadKey, "")
    return if (payload == null) false else handleCustomPosterPayload(state, shop, payload)
}

private suspend fun ShareShopPosterState.getQr(
    shop: Shop?,
    shareName: String,
    force: Boolean = false
): String {
    val storeId = getStoreId(shop)
    if (!force && qr.isNotBlank()) {
        return qr
    }
    // Without a valid store id the cached code is cleared and no request is made.
    if (storeId <= 0L) {
        qr = ""
        return ""
    }
    val qrResult = withContext(Dispatchers.IO) {
        shopPosterService.getShopPosterQrcode(shareName, fuzzyIndex, storeId, runtimeUserId())
    }
    qr = qrResult
    return qrResult
}

private fun ShareShopPosterState.countPosterItems(): Int {
    return categories.sumOf { it.list.size }
}

private fun ShareShopPosterState.scheduleNextPosterBatch(scope: CoroutineScope) {
    val totalCount = countPosterItems()
    if (posterBatchRenderCount >= totalCount) return
    scope.launch {
        delay(300)
        // The total is re-counted because categories may change during the delay. With 25 posters
        // the count goes 10, 20, 25, then scheduling stops.
        posterBatchRenderCount = minOf(posterBatchRenderCount + 10, countPosterItems())
        scheduleNextPosterBatch(scope)
    }
}

private fun ShareShopPosterState.syncPosterBatchLoading(
    scope: CoroutineScope,
    reset: Boolean
) {
    val totalCount = countPosterItems()
    if (totalCount <= 0) {
        posterBatchRenderCount = 0
        return
    }
    // A reset or empty count starts at 10. Otherwise the count already reached is kept, raised to
    // at least 10 and capped at the total.
    posterBatchRenderCount = if (reset || posterBatchRenderCount <= 0) {
        minOf(10, totalCount)
    } else {
        minOf(maxOf(posterBatchRenderCount, 10), totalCount)
    }
    scheduleNextPosterBatch(scope)
}

private fun ShareShopPosterState.batchedPosterItems():
    List<Triple<Int, Int, ShareShopPosterViewItem>> {
    val result = mutableListOf<Triple<Int, Int, ShareShopPosterViewItem>>()
    val maxCount = posterBatchRenderCount.coerceAtLeast(0)
    var count = 0
    categories.forEachIndexed { catIndex, category ->
        category.list.forEachIndexed { itemIndex, item ->
            if (count >= maxCount) return result
            result.add(Triple(catIndex, itemIndex, item))
            count++
        }
    }
    return result
}
