package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

// jie/dai hold the debit and credit accounts bound to the cost item
internal data class AutobookCostBindItem(
    val item: String = "",
    val bsId: Long = 0L,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = ""
)
