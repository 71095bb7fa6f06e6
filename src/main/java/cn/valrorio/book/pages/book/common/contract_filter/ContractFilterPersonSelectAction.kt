/*
 * Binds one contact to the selection callback, so invoking it reports that contact without needing
 * any arguments.
 */
package cn.valrorio.book.pages.book.common.contract_filter

internal class ContractFilterPersonSelectAction(
    private val onSelectClick: (ContractFilterContact) -> Unit,
    private val item: ContractFilterContact,
) : () -> Unit {
    override fun invoke() {
        onSelectClick(item)
    }
}
