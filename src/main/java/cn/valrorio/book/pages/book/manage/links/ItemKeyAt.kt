package cn.valrorio.book.pages.book.manage.links

// Maps a list index to the key of the item at that index
public class ItemKeyAt(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key should stay unique
     * across the list.
     */
    override operator fun invoke(index: Int): Any {
        return this.key.invoke(this.items.get(index))
    }

}
