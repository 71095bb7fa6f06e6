/*
 * Stores sold-car query parameters for each store id and tracks a current store. The list methods
 * pass "已售" together with the stored or given parameters to getShopCarList. The map has no
 * synchronization, and the one instance comes from getInstance.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.utils.Logger

/**
 * 门店已售卖车辆服务
 */
class ShopSoldCarService private constructor() {

    private val logger = Logger("ShopSoldCarService")

    /**
     * 按 storeId 保存的查询参数。
     */
    private val paramsByStore: MutableMap<Long, ShopCarQueryParams> = mutableMapOf()
    /**
     * Starts at 0, so calls that use the current store before setCurrentShopId act on id 0.
     * getParams still creates an entry for id 0, even though setCurrentShopId and resetParams skip
     * non-positive ids.
     */
    internal var currentShopId: Long = 0L

    /**
     * 设置当前门店，并为该门店创建默认查询参数。
     */
    fun setCurrentShopId(storeId: Long) {
        currentShopId = storeId
        if (storeId > 0L) {
            // getOrPut keeps a store's existing parameters when that store becomes current again.
            paramsByStore.getOrPut(storeId) { ShopCarQueryParams() }
        }
    }

    /**
     * 获取当前门店的查询参数。
     */
    fun getParams(storeId: Long = currentShopId): ShopCarQueryParams =
        paramsByStore.getOrPut(storeId) { ShopCarQueryParams() }

    /**
     * 更新当前门店查询参数。
     */
    fun updateParams(partial: ShopCarQueryParams): ShopCarQueryParams =
        updateParams(currentShopId, partial)

    /**
     * 更新指定门店查询参数。
     */
    fun updateParams(storeId: Long, partial: ShopCarQueryParams): ShopCarQueryParams {
        // The given object replaces the stored one as it is; its fields are not merged with the
        // previous value.
        paramsByStore[storeId] = partial
        return partial
    }

    /**
     * 重置当前门店查询参数为默认值。
     */
    fun resetParams() {
        resetParams(currentShopId)
    }

    /**
     * 重置指定门店查询参数为默认值。
     */
    fun resetParams(storeId: Long) {
        // Non-positive ids are ignored here.
        if (storeId > 0L) {
            paramsByStore[storeId] = ShopCarQueryParams()
        }
    }

    /**
     * 获取当前门店已售车辆列表。
     */
    suspend fun getList(
        pageNum: Int,
        pageSize: Int,
        params: ShopCarQueryParams = getParams(),
    ): ShopCarListResult =
        getShopCarList(currentShopId, "已售", params, pageNum, pageSize, logger)

    /**
     * 获取指定门店已售车辆列表。
     */
    suspend fun getList(
        storeId: Long,
        pageNum: Int,
        pageSize: Int,
        params: ShopCarQueryParams = getParams(storeId),
    ): ShopCarListResult =
        getShopCarList(storeId, "已售", params, pageNum, pageSize, logger)

    companion object {
        @Volatile
        private var instance: ShopSoldCarService? = null

        /** 获取单例（双重检查锁定） */
        fun getInstance(): ShopSoldCarService =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance.
                instance ?: ShopSoldCarService().also { instance = it }
            }
    }
}
