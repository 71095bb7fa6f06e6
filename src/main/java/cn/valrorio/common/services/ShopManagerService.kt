/*
 * Keeps the shared shop list and selected shop id, notifying listeners after every initialize or
 * selectShop call. Callers get the single instance from getInstance, and getShop resolves the
 * selection against the loaded list.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.Shop

/**
 * 店铺管理服务（单例）
 */
class ShopManagerService private constructor() {

    var shops: List<Shop> = emptyList()
        private set
    var currentShopId: Long = 0L
        internal set
    @JvmName("getCurrentShopIdCall") fun getCurrentShopId() = currentShopId

    private val shopChangeListeners: MutableList<(Long) -> Unit> = mutableListOf()

    /**
     * Returns a function that unregisters this listener; registering the same lambda twice adds it
     * twice.
     */
    fun onShopChange(listener: (Long) -> Unit): () -> Unit {
        shopChangeListeners.add(listener)
        return { shopChangeListeners.remove(listener) }
    }

    /**
     * Null when the list is empty or no storeId matches the current id.
     */
    fun getShop(): Shop? = shops.firstOrNull { it.storeId.toLong() == currentShopId }

    /** 接收 Map 形态店铺列表 */
    fun initializeShops(items: List<Map<String, Any?>>, lastShopId: Long) {
        shops = items.map { it.toShop() }
        currentShopId = lastShopId
        notifyShopChange(lastShopId)
    }

    /** 直接使用类型安全的 Shop 列表 */
    fun initializeShopsFromModels(items: List<Shop>, lastShopId: Long) {
        shops = items.map { it.copy() }
        currentShopId = lastShopId
        notifyShopChange(lastShopId)
    }

    fun selectShop(shopId: Long) {
        currentShopId = shopId
        notifyShopChange(shopId)
    }

    private fun notifyShopChange(shopId: Long) {
        // Iterates a snapshot so listeners may unsubscribe during dispatch, and a throwing
        // listener does not stop the rest.
        shopChangeListeners.toList().forEach { listener ->
            runCatching { listener(shopId) }
        }
    }

    companion object {
        @Volatile
        private var instance: ShopManagerService? = null

        fun getInstance(): ShopManagerService {
            return instance ?: synchronized(this) {
                instance ?: ShopManagerService().also { instance = it }
            }
        }
    }
}
