package cn.valrorio.book.pages.book.manage.export.record

/**
 * 默认的 contentType 闭包，对任何条目都返回 null。
 */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
