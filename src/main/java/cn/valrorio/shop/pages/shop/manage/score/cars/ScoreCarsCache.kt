/*
 * Keeps per-key copies of loaded car data, query parameters and scroll positions in memory, so
 * later calls with the same key can read them back; clear drops all three entries for one key at
 * once.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.shop.services.ShopCarQueryParams

internal object ScoreCarsCache {
    private val dataMap = mutableMapOf<String, ScoreCarsData>()
    private val paramsMap = mutableMapOf<String, ShopCarQueryParams>()
    /**
     * Each pair holds the list index first and the offset second, in the order setScroll takes
     * them.
     */
    private val scrollMap = mutableMapOf<String, Pair<Int, Int>>()

    // 获取缓存数据
    fun getData(key: String): ScoreCarsData? {
        return dataMap[key]
    }

    // 写入缓存数据
    fun setData(key: String, data: ScoreCarsData) {
        // Writing again under the same key replaces the earlier entry.
        dataMap[key] = data
    }

    // 获取缓存查询条件
    fun getParams(key: String): ShopCarQueryParams? {
        return paramsMap[key]
    }

    // 写入缓存查询条件
    fun setParams(key: String, params: ShopCarQueryParams) {
        paramsMap[key] = params
    }

    // 获取缓存滚动位置
    fun getScroll(key: String): Pair<Int, Int> {
        // An unknown key gives index 0 and offset 0, so callers always get a position back.
        return scrollMap[key] ?: Pair(0, 0)
    }

    // 写入缓存滚动位置
    fun setScroll(key: String, index: Int, offset: Int) {
        scrollMap[key] = Pair(index, offset)
    }

    // 清除缓存
    fun clear(key: String) {
        dataMap.remove(key)
        paramsMap.remove(key)
        scrollMap.remove(key)
    }
}
