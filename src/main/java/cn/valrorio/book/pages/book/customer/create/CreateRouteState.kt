/*
 * Carries route options for the create page; by default it creates an empty customer on tab 0.
 */
package cn.valrorio.book.pages.book.customer.create

internal data class CreateRouteState(
    val isCreate: Boolean = true,
    val currentTab: Int = 0,
    val customer: Map<String, Any?> = emptyMap(),
    val bookId: Long = 0L,
    val bookRole: String = "",
    val delList: List<Map<String, Any?>> = emptyList(),
    val failList: List<Map<String, Any?>> = emptyList()
)
