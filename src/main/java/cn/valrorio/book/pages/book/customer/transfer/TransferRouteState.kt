package cn.valrorio.book.pages.book.customer.transfer

/**
 * 转入页路由参数模型。
 */
data class TransferRouteState(
  val bookId: Long = 0L,
  val followPersonId: Long = 0L,
  val followPersonName: String = "",
  val valid: Boolean = false,
)
