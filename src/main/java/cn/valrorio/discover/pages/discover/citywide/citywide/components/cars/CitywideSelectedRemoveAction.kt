/*
 * A no-argument click callback that passes its item's type to onRemove.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

internal class CitywideSelectedRemoveAction(
    private val onRemove: (String) -> Unit,
    private val item: CitywideSelectedItem,
) : () -> Unit {
    override fun invoke() {
        onRemove(item.type)
    }
}
