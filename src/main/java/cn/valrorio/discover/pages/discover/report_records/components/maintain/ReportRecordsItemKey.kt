/*
 * Adapts a per-item key function to a lazy list's index-based key lookup.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

private class ReportRecordsItemKey(
	private val key: (Any?) -> Any,
	private val items: List<Any>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
