package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

internal class RecordsItemContentType(
    private val items: List<AskoffRecordItem>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Evaluated only for its bounds check; an out-of-range index throws before null is
        // returned.
        items[index]
        return null
    }
}
