package cn.valrorio.shop.services

import cn.valrorio.common.models.ShopPosterItem

/**
 * 今日海报列表接口返回结果。
 */
data class ShopTodayPostersResult(
  val success: Boolean = false,
  val list: List<ShopPosterItem> = emptyList(),
)
