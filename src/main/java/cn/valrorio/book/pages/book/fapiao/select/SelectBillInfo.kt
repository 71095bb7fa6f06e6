/*
 * Holds a bill's typed fields, each defaulting to zero, empty or false, beside its raw map;
 * toRouteMap passes raw and those five fields to withDefaults to build one map.
 */
package cn.valrorio.book.pages.book.fapiao.select

data class SelectBillInfo(
    val billId: Long = 0L,
    val billType: String = "",
    val getcarPersonId: Long = 0L,
    val salePersonId: Long = 0L,
    val closed: Boolean = false,
    val raw: Map<String, Any> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any> {
        return withDefaults(
            raw,
            "billId" to billId,
            "billType" to billType,
            "getcarPersonId" to getcarPersonId,
            "salePersonId" to salePersonId,
            "closed" to closed
        )
    }
}
