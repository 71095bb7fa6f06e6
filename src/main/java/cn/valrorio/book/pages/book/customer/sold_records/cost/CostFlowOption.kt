package cn.valrorio.book.pages.book.customer.sold_records.cost

// 流程选项
data class CostFlowOption(
    val id: Long = 0,
    val flowId: Long = 0,
    val flowName: String = "",
    val level1: CostFlowLevel? = null,
    val level2: CostFlowLevel? = null,
    val level3: CostFlowLevel? = null
)
