package cn.valrorio.book.pages.book.car.battery_report_old

private class BatteryReportPreviewItemsContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Every preview item shares the default content type.
    override fun invoke(index: Int): Any? {
        // Indexing still fails fast on an out-of-range index before the shared null type is
        // returned.
        items[index]
        return null
    }
}
