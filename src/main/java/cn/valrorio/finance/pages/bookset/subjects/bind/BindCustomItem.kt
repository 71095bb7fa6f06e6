package cn.valrorio.finance.pages.bookset.subjects.bind

/**
 * 绑定的自定义项
 */
data class BindCustomItem(
    /** 自定义项名称 */
    val itemName: String = ""
)
