package cn.valrorio.common.components

private class WheelItemType(
    private val items: List<String>
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though the result is discarded.
        items[index]
        return null
    }
}
