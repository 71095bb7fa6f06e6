package cn.valrorio.book.pages.book.car.cost.components

// 文件数据类
data class FileItem(
    val id: Long = 0L,
    val name: String = "",
    val url: String = "",
    val size: Any = ""
)
