package cn.valrorio.book.pages.book.car.profit

// Default content type: no type for any item.
internal class ProfitMemberContentType3(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read still bounds-checks, so a bad index throws instead of returning null.
        items[index]
        return null
    }
}
