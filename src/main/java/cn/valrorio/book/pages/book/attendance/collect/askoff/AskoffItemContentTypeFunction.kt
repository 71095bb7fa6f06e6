/*
 * Reports a null content type for each row of the ask-off list.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

private class AskoffItemContentTypeFunction(private val items: List<CollectAskoffRecord>) : ((Int) -> Any?) {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
