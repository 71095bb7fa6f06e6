package cn.valrorio.finance.pages.bookset.subjects.bind

/**
 * 绑定的账簿信息
 */
data class BindBookInfo(
    /** 账簿ID */
    val bookId: Long = 0,
    /** 在账簿中的角色 */
    val bookRole: String = ""
)
