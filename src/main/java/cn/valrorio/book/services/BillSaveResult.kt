package cn.valrorio.book.services

import cn.valrorio.common.models.BillDetail

/** 保存返回结果 */
data class BillSaveResult(
  /** 是否成功 */
  val success: Boolean = false,
  /** 账单详情 */
  val bill: BillDetail? = null,
  /** 结果消息 */
  val message: String = "",
)
