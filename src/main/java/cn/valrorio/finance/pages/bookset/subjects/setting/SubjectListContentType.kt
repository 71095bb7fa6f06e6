/*
 * Gives every row a null content type, after indexing items at i.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

class SubjectListContentType(
    private val items: List<SettingSubItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].run { null }
}
