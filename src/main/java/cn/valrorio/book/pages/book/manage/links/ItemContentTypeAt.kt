package cn.valrorio.book.pages.book.manage.links

// Maps a list index to the content type of the item at that index
public class ItemContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Same index bound as the key lookup; a null result leaves the item without a content type.
     */
    override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }

}
