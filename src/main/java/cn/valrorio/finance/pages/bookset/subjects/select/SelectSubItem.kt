package cn.valrorio.finance.pages.bookset.subjects.select

// ── Data models ──

/** 子科目联动行数据模型 */
data class SelectSubItem(
    val id: Long = 0,
    val code: String = "",
    val parent: String = "",
    val type: Int = 0,
    val name: String = "",
    val key: String = "",
    val status: Boolean = false,
    val fullName: String = "",
    /** 当前是否被联动 */
    val selected: Boolean = false,
)
