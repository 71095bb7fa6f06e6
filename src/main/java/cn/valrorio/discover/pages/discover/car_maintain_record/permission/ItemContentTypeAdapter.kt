/*
 * Lets a per-element contentType function serve where an index-based one is expected by reading
 * items[index] on each call.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

/** 把按元素计算的 contentType 转成按下标计算：contentType(index) = contentType(items[index]) */
internal class ItemContentTypeAdapter(
    private val contentType: (Any) -> Any?, private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
