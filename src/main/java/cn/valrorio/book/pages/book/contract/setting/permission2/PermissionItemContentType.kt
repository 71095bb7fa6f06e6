/*
 * Turns a per-item content type function into a per-index one: the index picks an item from items,
 * and that item is passed on; an out-of-range index throws.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

/**
 * 带有对象类型的content type函数。
 *
 * 按位置从列表中取出item，再交给contentType函数计算类型。
 */
internal class PermissionItemContentType(private val contentType: ((Any)->Any?),
                                         private val items: List<ContractManagerPermissionContact>)
    : (Int) -> Any? {
    override fun invoke(key: Int): Any? {
        return contentType(items[key])
    }
}
