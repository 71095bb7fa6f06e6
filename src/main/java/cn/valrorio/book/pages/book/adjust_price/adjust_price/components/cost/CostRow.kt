package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost

//成本标签
data class CostRow(
    val name: String = "",
    val allMoney: AmountName = AmountName()
)
