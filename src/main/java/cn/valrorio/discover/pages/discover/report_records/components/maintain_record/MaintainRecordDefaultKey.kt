/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

@Suppress("UNUSED_PARAMETER")
private object MaintainRecordDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
