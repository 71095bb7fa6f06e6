/*
 * Gives every index a null content type, but an out-of-range index still throws at items[p1].
 */
package cn.valrorio.book.pages.book.car.records

private class `ItemsIndexedContentType`(private val items: List<BillRecordItem>): Function1<Int, Any?> {
    public override operator fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
