package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

/**
 * Content type factory for the balance list; every item has no content type.
 */
class BalanceItemContentType(
    internal val items: List<*>,
) : (Int) -> Any? {

    /**
     * The item is still read so an index outside items throws here too, the same as the key and
     * content lookups.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
