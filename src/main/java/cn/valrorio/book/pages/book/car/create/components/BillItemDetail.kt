/*
 * Holds one bill item's display values as ready-made strings; moneyColorRes must be a color
 * resource id, not a color value.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.annotation.ColorRes

internal data class BillItemDetail(
  val money: String,                // 金额
  val remainder: String,            // 余额/余量
  val remainderLabel: String,       // 余额/余量 字段名
  val date: String,
  val personName: String,
  val approvalStatus: String,
  val approvalRecheck: Boolean,
  @ColorRes val moneyColorRes: Int  // 金额的颜色
)
