/*
 * Holds the immutable filter state for a contract list query: search text, a date type with start
 * and end dates, page index, chosen types, brand and people.
 */
package cn.valrorio.book.pages.book.contract.contract

/**
 * Every field has a default, so ContractQueryParam() gives page 1 with empty search, dates, types
 * and people.
 */
data class ContractQueryParam(
    val search: String = "",
    val dateType: String = "发起日期",
    val startDate: String = "",
    val endDate: String = "",
    val pageIndex: Int = 1,
    val types: List<String> = emptyList(),
    val brand: String = "全部",
    val brandInfo: ContractBrandInfo = ContractBrandInfo(),
    val usePerson: ContractUsePerson = ContractUsePerson(),
    val usePersons: List<ContractUsePerson> = emptyList(),
    val links: List<ContractLink> = emptyList(),
)
