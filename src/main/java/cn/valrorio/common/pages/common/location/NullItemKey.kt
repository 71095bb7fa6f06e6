package cn.valrorio.common.pages.common.location

/** items() 的 contentType 默认值: 始终返回 null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null means every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
