/*
 * Exposes the shared statistics service as a top-level value and converts one raw map row into a
 * LiveStatisticsPoint.
 */
@file:JvmName("ShopPopularizeLiveStatisticsServiceKt")

package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject

/**
 * Filled through getInstance, so it is the same object that getInstance returns.
 */
val shopPopularizeLiveStatisticsService: ShopPopularizeLiveStatisticsService =
    ShopPopularizeLiveStatisticsService.getInstance()

/**
 * All three fields go through asString.
 */
internal fun Map<String, Any?>.toLiveStatisticsPoint(): LiveStatisticsPoint =
    LiveStatisticsPoint(
        date = this["date"].asString(),
        type = this["type"].asString(),
        value = this["value"].asString(),
    )
