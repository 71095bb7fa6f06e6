package cn.valrorio.common.components

class ItemTypeLambda2(
    private val items: List<PickerItem>,
) : (Int) -> Any? {
    // Content type is always null; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // Kept lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
