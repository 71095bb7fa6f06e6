package cn.valrorio.finance.pages.bookset.add.add.ac

/**
 * 流水账目item
 */
data class JourAcItem(
    val id: Long = 0,
    val acId: String = "",
    val acNum: String = "",
    val acName: String = ""
)
