/*
 * Holds one mutable record in which every field is a var with a default, so a bare constructor
 * gives a blank entry that is filled in place.
 */
package cn.valrorio.book.pages.book.car.heche

/**
 * The three item lists each start with one default HecheTransferItem rather than empty, while
 * imgList starts empty.
 */
data class HecheEntry(
    var hecheId: Long = 0L,
    var ownerId: Long = 0L,
    var allMoney: MoneyField = MoneyField(),
    var allProfit: MoneyField = MoneyField(),
    var reback: Boolean = false,
    var payStatus: String = "",
    var hechePerson: HechePerson = HechePerson(),
    var payDate: String = "",
    var ifCount: Boolean = false,
    var items: List<HecheTransferItem> = listOf(HecheTransferItem()),
    var items2: List<HecheTransferItem> = listOf(HecheTransferItem()),
    var items3: List<HecheTransferItem> = listOf(HecheTransferItem()),
    var remarks: String = "",
    var imgList: List<String> = emptyList(),
    var isOffChildItem: Boolean = true
)
