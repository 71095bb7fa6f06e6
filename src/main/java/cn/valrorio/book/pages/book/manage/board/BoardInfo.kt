package cn.valrorio.book.pages.book.manage.board

//看板信息
internal data class BoardInfo internal constructor(
    val status: String = "关闭",
    val content: String = "",
)
