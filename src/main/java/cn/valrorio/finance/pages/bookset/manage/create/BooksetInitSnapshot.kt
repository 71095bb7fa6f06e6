package cn.valrorio.finance.pages.bookset.manage.create

/**
 * 账套初始化快照。
 */
internal data class BooksetInitSnapshot(
    val bsId: Long = 0L,
    val name: String = ""
)
