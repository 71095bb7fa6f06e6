/*
 * Exposes the sold-car service singleton, including to Java callers under its own JVM name.
 */
package cn.valrorio.shop.services

/** 门店已售车辆服务单例入口 */
internal val shopSoldCarService: ShopSoldCarService = ShopSoldCarService.getInstance()

@JvmName("getShopSoldCarServiceCall") fun getShopSoldCarService(): ShopSoldCarService = shopSoldCarService
