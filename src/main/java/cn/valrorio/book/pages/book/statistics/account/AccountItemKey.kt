/*
 * Builds each lazy-list key by passing the index and its record to the supplied key function.
 */
package cn.valrorio.book.pages.book.statistics.account

private class AccountItemKey(
    private val key: (Int, AccountRecord) -> Any,
    private val items: List<AccountRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
