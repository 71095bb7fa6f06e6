/*
 * Builds each list key by passing the index and the contact at that index to key.
 */
package cn.valrorio.book.pages.book.common.contract_filter

private class ContractFilterPersonKey(
    private val key: (Int, ContractFilterContact) -> Any,
    private val items: List<ContractFilterContact>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
