/*
 * Content-type function that returns null for every item.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

private object ReportRecordsNullKey : (Any?) -> Any? {
	override fun invoke(p1: Any?): Any? = null
}
