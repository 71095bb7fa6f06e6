package cn.valrorio.book.pages.book.statistics.investment.stub

/**
 * Every field has a default, so a no-argument instance is valid. The class is public, as the
 * package's public list pieces (the ItemsIndexed* classes) take it.
 */
data class InvestmentStubItem(
    val billId: Long = 0,
    val ownerId: Long = 0,
    val saleStatus: String = "",
    val itemName: String = "",
    val money: String = "",
    val moneyStr: String = "",
    val bookkeeper: StubInvestmentBookkeeper = StubInvestmentBookkeeper(),
    val date: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val person: String = "",
    val time: String = "",
    val recordType: String = "",
)

data class StubInvestmentBookkeeper(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
) {
    /**
     * Keys repeat the property names, and the values can never be null.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
    )
}
