/*
 * Adapts a per-item contentType function into a lookup by index over a fixed item list.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

private class MaintainRecordItemContentType(
    private val contentType: (MaintainRecordItem) -> Any?,
    private val items: List<MaintainRecordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
