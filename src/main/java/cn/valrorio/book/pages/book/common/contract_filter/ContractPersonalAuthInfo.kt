package cn.valrorio.book.pages.book.common.contract_filter

/**
 * 契约个人授权信息
 */
internal data class ContractPersonalAuthInfo(
    val userId: Long = 0,
    val name: String = ""
)
