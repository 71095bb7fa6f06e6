package cn.valrorio.book.pages.book.manage.links

/**
 * Default content type: no item has one.
 */
public object NullContentType :
    Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all entries in one content type.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }

}
