/*
 * Bundles the route arguments for creating a subsidiary template, starting at index 1 with an
 * empty nested subsidiary.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

data class SubsidiaryCreateRouteState(
    val index: Int = 1,
    val type: String = "销售合同",
    val version: String = "个人版",
    val bookId: Long = 0,
    val event: String = "",
    val subsidiary: CreateContractSubsidiary = CreateContractSubsidiary()
)
