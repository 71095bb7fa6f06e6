package cn.valrorio.payment.pages.payment.vip

import cn.valrorio.common.models.Book

/**
 * VIP 书籍中间加载结果。
 */
private data class VipBookLoadResult(
  val managerCount: Int = 1,
  val books: List<Book> = emptyList(),
)
