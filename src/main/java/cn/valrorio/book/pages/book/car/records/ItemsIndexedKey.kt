/*
 * Turns an index into a list key by passing the index and its record to the supplied key function.
 */
package cn.valrorio.book.pages.book.car.records

private class `ItemsIndexedKey`(private val `key`: Function2<Int, BillRecordItem, Any>, private val items: List<BillRecordItem>):
    Function1<Int, Any> {
    public override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}
