package cn.valrorio.book.pages.book.car.profit

// Maps a list position to the item key supplied by the caller.
internal class ProfitMemberKey2(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws before the caller's key function runs.
     */
    override fun invoke(it: Int): Any = key.invoke(it, items[it])
}
