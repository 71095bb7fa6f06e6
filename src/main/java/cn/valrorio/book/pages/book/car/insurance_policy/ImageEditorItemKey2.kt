package cn.valrorio.book.pages.book.car.insurance_policy

// Adapts an (index, item) key selector to the index-only form used by the grid.
private class ImageEditorItemKey2(
    val key: (Int, String) -> Any,
    val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items, or the lookup throws.
        return key(index, items[index])
    }
}
