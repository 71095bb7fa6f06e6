package cn.valrorio.book.pages.book.common.contract_filter

/**
 * 联动选项
 */
internal data class ContractFilterLink(
    val bookId: Long = 0,
    val name: String = ""
)
