package cn.valrorio.book.services

/** 我的基础信息 */
data class BillMyInfo(
  /** 用户 ID */
  val userId: Long = 0L,
  /** 昵称 */
  val name: String = "",
  /** 头像地址 */
  val portraitUrl: String = "",
)
