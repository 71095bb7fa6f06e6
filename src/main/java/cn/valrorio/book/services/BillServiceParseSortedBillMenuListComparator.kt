/*
 * Compares menu entries by one integer key each, mixing map values with list positions.
 */
package cn.valrorio.book.services

// Orders by "index", then "sort", then the position in the raw list
class BillServiceParseSortedBillMenuListComparator<T>(
    private val rawList: List<Any?>
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val aMap = a.asMap()
        val aOrder = if (aMap != null) {
            // indexOf returns the first equal element's position, so duplicate entries share a
            // key, and entries absent from rawList get -1.
            aMap["index"].asInt(aMap["sort"].asInt(rawList.indexOf(a)))
        } else {
            rawList.indexOf(a)
        }
        val bMap = b.asMap()
        val bOrder = if (bMap != null) {
            bMap["index"].asInt(bMap["sort"].asInt(rawList.indexOf(b)))
        } else {
            rawList.indexOf(b)
        }
        return aOrder.compareTo(bOrder)
    }
}
