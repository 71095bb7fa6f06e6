package cn.valrorio.book.services

/** 联系人信息 */
data class BillTarget(
  /** 联系人用户 ID */
  val userId: Long = 0L,
  /** 昵称 */
  val name: String = "",
  /** 账本角色 */
  val bookRole: String = "",
)
