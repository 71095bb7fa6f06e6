package cn.valrorio.msg.pages.home

private class ItemPlaceholderFunction(
    val items: List<MessageViewRecord>
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index, though the value is ignored.
        items[index]
        return null
    }
}
