package cn.valrorio.finance.pages.bookset.subjects.select

/**
 * 科目选择账套信息
 */
data class SelectBooksetInfo(val bsId: Long = 0L,
                             val booksetRule: Int = 0,
                             val booksetName: String = "")
