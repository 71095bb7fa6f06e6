/*
 * Adapts a per-item key function into a lookup by index over a fixed item list.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

private class MaintainRecordItemKey(
    private val key: (MaintainRecordItem) -> Any,
    private val items: List<MaintainRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
