/*
 * Resolves items[index] and passes it, together with the index, to the wrapped key function.
 */
package cn.valrorio.common.components

class ItemKeyLambda2(
    private val key: (Int, PickerItem) -> Any,
    private val items: List<PickerItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
