package cn.valrorio.book.services

/** 操作结果 */
data class BillOperationResult(
  /** 是否成功 */
  val success: Boolean = false,
  /** 结果消息 */
  val message: String = "",
  /** 额外信息 */
  val data: Map<String, Any>? = null,
)
