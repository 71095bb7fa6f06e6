package cn.valrorio.book.pages.book.common.contract_filter

/**
 * 筛选选中的使用人
 */
internal data class ContractFilterUsePerson(
    val name: String = "",
    val userId: Long = 0
)
