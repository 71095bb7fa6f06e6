package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 科目选择绑定信息
 */
data class SelectBindItem(val item: String = "",
                          val jie: String = "",
                          val dai: String = "")
