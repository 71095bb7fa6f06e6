/*
 * Immutable value holding lists of type, level and customer-source strings plus link infos, each
 * empty by default.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

data class SuccessFilterResultData(
    val types: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<SuccessLinkInfo> = emptyList(),
)
