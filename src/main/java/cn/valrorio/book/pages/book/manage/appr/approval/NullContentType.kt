package cn.valrorio.book.pages.book.manage.appr.approval

/**
 * Content-type function that gives every item a null content type.
 */
internal class NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
