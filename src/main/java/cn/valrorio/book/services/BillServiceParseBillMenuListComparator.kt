package cn.valrorio.book.services

// Orders by "sort", then "index"; entries that are not maps keep their list position
class BillServiceParseBillMenuListComparator<T>(
    private val rawList: List<Any?>
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val aMap = a.asMap()
        val aOrder = if (aMap != null) {
            // "sort" wins; "index" is used only when "sort" cannot be read as an int.
            aMap["sort"].asInt(aMap["index"].asInt())
        } else {
            // indexOf gives the first match, so equal duplicates get the same order and compare as
            // equal.
            rawList.indexOf(a)
        }
        val bMap = b.asMap()
        val bOrder = if (bMap != null) {
            bMap["sort"].asInt(bMap["index"].asInt())
        } else {
            rawList.indexOf(b)
        }
        return aOrder.compareTo(bOrder)
    }
}
