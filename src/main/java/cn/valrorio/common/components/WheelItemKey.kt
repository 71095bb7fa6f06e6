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

class WheelItemKey(
    private val key: (Int, SelectBothOptionItem) -> Any,
    private val items: List<SelectBothOptionItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items; the lazy list only asks for indices inside its count.
        return key(index, items[index])
    }
}
