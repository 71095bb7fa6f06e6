/*
 * Date range whose hasValue checks only sdate, so a blank edate still counts as set.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

data class RecordRange(val sdate: String = "", val edate: String = "") {
    fun hasValue(): Boolean = sdate.isNotBlank()

    fun toPayload(): Map<String, Any> = mapOf("sdate" to sdate, "edate" to edate)
}
