/*
 * Collects filter selections as string lists plus MyLinkInfo entries, and each list defaults to
 * empty.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyFilterResultData(
    val types: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<MyLinkInfo> = emptyList()
)
