/*
 * Turns a per-element key function into an index-based one, looking up items[index] on every call.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

/** 把按元素计算的 key 转成按下标计算：key(index) = key(items[index]) */
internal class ItemKeyAdapter(
    private val key: (Any) -> Any?, private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
