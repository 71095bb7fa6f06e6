package cn.valrorio.discover.pages.discover.car_maintain_record.permission

/** 第二组列表 items 的默认 contentType：对任意元素都返回 null */
internal object NullContentTypeFunction : (Any) -> Any? {
    /**
     * A null contentType puts every row in one shared reuse pool.
     */
    override fun invoke(item: Any): Any? = null
}
