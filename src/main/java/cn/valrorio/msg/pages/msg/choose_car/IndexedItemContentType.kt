package cn.valrorio.msg.pages.msg.choose_car

class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(i: Int): Any? {
        // Still indexes the list, so an out-of-range position throws as it would when keying.
        items[i]
        return null
    }
}
