/*
 * Binds one selected filter item to the removal callback, giving a no-argument handler that
 * removes just that item.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal class RemoveSelectedFilterAction(
    private val onRemoveClick: (ShenpiSelectedFilterItem) -> Unit,
    private val item: ShenpiSelectedFilterItem
) : () -> Unit {
    override fun invoke() {
        onRemoveClick(item)
    }
}
