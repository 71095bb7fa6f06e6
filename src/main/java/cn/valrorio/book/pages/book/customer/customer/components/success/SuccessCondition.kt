/*
 * Bundles paging state with the choice lists for pickup person, salesperson and service score; all
 * lists default to empty.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessCondition(
    val isLastPage: Boolean = false,   // 是否是最后一页
    val totalNums: Int = 0,   // 总页数
    val getcarPerson: List<SuccessPersonInfo> = emptyList(),   // 选择提车人
    val salePerson: List<SuccessPersonInfo> = emptyList(),   // 选择销售
    val positive: List<String> = emptyList(),   // 服务分
)
