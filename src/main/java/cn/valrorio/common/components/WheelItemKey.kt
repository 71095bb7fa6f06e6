package cn.valrorio.common.components

private class WheelItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws for an index outside items; the key sees the row text as well as its position.
        return key(index, items[index])
    }
}
