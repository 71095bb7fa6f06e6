/*
 * Gives every list index a null content type, after looking up items[p1].
 */
package cn.valrorio.finance.pages.bookset.subjects.select

class SettingListItemContentType(
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
