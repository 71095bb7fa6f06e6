/*
 * Adapts a per-item content-type function to the index-based lookup that a lazy list expects.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

private class ReportRecordsContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
