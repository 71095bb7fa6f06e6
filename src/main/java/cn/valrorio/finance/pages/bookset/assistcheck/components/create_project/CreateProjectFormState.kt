package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

// 定义表单数据结构
data class CreateProjectFormState(
  val navTitle: String = "新增项目",
  val bsId: Long = 0,
  val event: String = "",
  val typeId: Long = 0,
  val id: Long = 0,
  val num: String = "1",
  val name: String = "",
  val zjm: String = "",
  val department: String = "",
  val username: String = "",
  val phone: String = "",
  val startDate: String = "",
  val checkDate: String = "",
  val comment: String = "",
  val isUsing: String = "false"
)
