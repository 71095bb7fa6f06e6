package cn.valrorio.book.pages.book.common.contract_filter

/**
 * 契约筛选参数
 */
internal data class ContractFilterParam(
    val brand: String = "全部",
    val brandInfo: ContractFilterBrandInfo = ContractFilterBrandInfo(),
    val usePerson: ContractFilterUsePerson = ContractFilterUsePerson(),
    val links: List<ContractFilterLink> = emptyList()
)
