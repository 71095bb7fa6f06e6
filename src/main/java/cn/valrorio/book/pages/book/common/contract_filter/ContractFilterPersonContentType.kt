/*
 * Returns null as the content type for every row, after reading the contact at that index.
 */
package cn.valrorio.book.pages.book.common.contract_filter

private class ContractFilterPersonContentType(
    private val items: List<ContractFilterContact>,
) : (Int) -> Any? {
    // 只访问元素，不区分内容类型
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
