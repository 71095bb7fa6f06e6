package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.tree

// 余额树节点
data class BalanceTreeNode(
    val id: Long = 0L,
    val code: String = "",
    val name: String = "",
    val orien: Int = 0,
    val balance: Any? = "",
    val jie: Any? = "",     // 借方
    val dai: Any? = "",     // 贷方
    val children: List<BalanceTreeNode> = listOf()
)
