package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

/**
 * Key factory for the balance list: maps an index to the key of the item at that index.
 */
class BalanceItemKey(
    internal val key: (Int, Any?) -> Any?,
    internal val items: List<*>,
) : (Int) -> Any? {

    /**
     * The index must be within items, otherwise the lookup throws before the key function runs.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
