/*
 * Binds one record to the click callback so the list can call it without arguments.
 */
package cn.valrorio.book.pages.book.statistics.account

internal class AccountItemClick(
    private val onAccountClick: (AccountRecord) -> Unit,
    private val item: AccountRecord,
) : () -> Unit {
    override fun invoke() {
        onAccountClick(item)
    }
}
