package cn.valrorio.book.pages.book.common.filter

/** ItemsIndexedKeyFunction 使用索引和对应数据项计算 LazyList key。 */
class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /** 取出索引对应的数据项，并交给上游 key 规则计算 key。 */
    override fun invoke(index: Int): Any = key(index, items[index])
}
