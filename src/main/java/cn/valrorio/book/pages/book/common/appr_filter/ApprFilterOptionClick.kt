/*
 * Wraps a callback that takes a name into a no-argument function tied to one ApprFilterOption.
 */
package cn.valrorio.book.pages.book.common.appr_filter

internal class ApprFilterOptionClick(
    private val onClick: (String) -> Unit,
    private val option: ApprFilterOption
) : () -> Unit {
    /**
     * Only the option's name reaches the callback, so options are told apart by name.
     */
    override fun invoke() {
        onClick(option.name)
    }
}
