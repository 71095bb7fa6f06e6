/*
 * Turns a per-item key function into a per-index one; an index outside items throws on lookup.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

/**
 * 带有对象key的item key函数。
 *
 * 按位置从列表中取出item，再交给key函数计算key。
 */
internal class PermissionItemKey(private val key: ((Any)->Any?), private val items: List<ContractManagerPermissionContact>)
    : (Int) -> Any? {
    override fun invoke(pos: Int): Any? {
        return key(items[pos])
    }
}
