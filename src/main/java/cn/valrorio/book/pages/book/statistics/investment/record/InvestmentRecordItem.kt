/*
 * Carries one investment record's fields and flattens them, along with the nested bookkeeper, into
 * a string-keyed map for passing through a route.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

internal data class InvestmentRecordItem(
    val billId: Long = 0L,
    val ownerId: Long = 0L,
    val saleStatus: String = "",
    val itemName: String = "",
    val money: String = "",
    val moneyStr: String = "",
    val bookkeeper: RecordInvestmentBookkeeper = RecordInvestmentBookkeeper(),
    val date: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val person: String = "",
    val time: String = ""
) {
    /**
     * Each key matches its property name. The bookkeeper becomes a map through its own toRouteMap,
     * while imgList goes in as the list itself.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "billId" to billId,
        "ownerId" to ownerId,
        "saleStatus" to saleStatus,
        "itemName" to itemName,
        "money" to money,
        "moneyStr" to moneyStr,
        "bookkeeper" to bookkeeper.toRouteMap(),
        "date" to date,
        "remarks" to remarks,
        "imgList" to imgList,
        "person" to person,
        "time" to time
    )
}
