package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 科目选择账册信息
 */
data class SelectBookInfo(val bookId: Long = 0L,
                          val bookRole: String = "")
