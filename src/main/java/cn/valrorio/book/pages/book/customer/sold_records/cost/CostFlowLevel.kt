package cn.valrorio.book.pages.book.customer.sold_records.cost

// 流程等级
data class CostFlowLevel(
    val persons: List<CostFlowPerson> = emptyList()
)
