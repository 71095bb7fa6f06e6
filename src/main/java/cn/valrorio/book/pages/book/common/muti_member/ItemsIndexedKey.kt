/*
 * Turns an (index, contact) key function into an index-only one by reading items[index].
 */
package cn.valrorio.book.pages.book.common.muti_member

class ItemsIndexedKey(
    private val key: (Int, MutiMemberContact) -> Any,
    private val items: List<MutiMemberContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
