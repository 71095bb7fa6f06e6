/*
 * Keeps stock car query parameters per store in one shared instance and sends list requests for
 * the current or a given store to getShopCarList with the fixed tag "库存". setCurrentShopId picks
 * the store that the overloads without a store ID use. The map is a plain mutable map with no
 * locking.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.utils.Logger

class ShopStockCarService private constructor() {
  private val logger = Logger("ShopStockCarService")
  internal var currentShopId: Long = 0
  private val paramsByStore: MutableMap<Long, ShopCarQueryParams> = mutableMapOf()

  fun setCurrentShopId(storeId: Long) {
    currentShopId = storeId
    // Only positive IDs get a default entry here; 0 or a negative ID just becomes the current
    // store.
    if (storeId > 0 && paramsByStore[storeId] == null) {
      paramsByStore[storeId] = ShopCarQueryParams()
    }
  }

  fun getParams(storeId: Long = currentShopId): ShopCarQueryParams {
    // Unlike setCurrentShopId, this creates a default entry for any ID, including 0.
    var p = paramsByStore[storeId]
    if (p == null) {
      p = ShopCarQueryParams()
      paramsByStore[storeId] = p
    }
    return p
  }

  fun updateParams(partial: ShopCarQueryParams): ShopCarQueryParams {
    return updateParams(currentShopId, partial)
  }

  fun updateParams(storeId: Long, partial: ShopCarQueryParams): ShopCarQueryParams {
    // The given object replaces the stored one whole; no fields are merged.
    paramsByStore[storeId] = partial
    return partial
  }

  fun resetParams() {
    resetParams(currentShopId)
  }

  fun resetParams(storeId: Long) {
    // Non-positive IDs are ignored, so resetting with currentShopId 0 does nothing.
    if (storeId > 0) {
      paramsByStore[storeId] = ShopCarQueryParams()
    }
  }

  /**
   * The default params are read from currentShopId at call time.
   */
  suspend fun getList(pageNum: Int, pageSize: Int, params: ShopCarQueryParams = getParams()): ShopCarListResult {
    return getShopCarList(currentShopId, "库存", params, pageNum, pageSize, logger)
  }

  suspend fun getList(
    storeId: Long,
    pageNum: Int,
    pageSize: Int,
    params: ShopCarQueryParams = getParams(storeId),
  ): ShopCarListResult {
    return getShopCarList(storeId, "库存", params, pageNum, pageSize, logger)
  }

  companion object {
    @Volatile private var instance: ShopStockCarService? = null
    fun getInstance(): ShopStockCarService {
      // The instance is checked twice around the lock, with @Volatile, so only one is ever
      // created.
      return instance ?: synchronized(this) {
        instance ?: ShopStockCarService().also { instance = it }
      }
    }
  }
}
