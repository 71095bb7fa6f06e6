/*
 * Holds the state of a sold-record form: text inputs, two SoldPerson entries, three SoldImageGroup
 * sets, cost and sale lists, and the raw record. As a data class, it is compared by value and can
 * be updated through copy.
 */
package cn.valrorio.book.pages.book.customer.sold_records.create

data class SoldCreateDraft(
    val currentTab: Int = 0,
    val soldDate: String = "",
    val soldName: String = "",
    val soldShop: String = "",
    val receiver: SoldPerson = SoldPerson(),
    val workman: SoldPerson = SoldPerson(),
    val inTime: String = "",
    val outTime: String = "",
    val inMil: String = "",
    val outMil: String = "",
    val inMilImg: String = "",
    val outMilImg: String = "",
    val remarks: String = "",
    val carVideo: String = "",
    val certVideo: String = "",
    val otherVideo: String = "",
    val carImage: SoldImageGroup = SoldImageGroup(),
    val certImage: SoldImageGroup = SoldImageGroup(),
    val otherImage: SoldImageGroup = SoldImageGroup(),
    val carTip: String = "",
    val costList: List<Map<String, Any>> = emptyList(),
    val saleList: List<Map<String, Any>> = emptyList(),
    val costIndex: Int = -1,
    val saleIndex: Int = -1,
    val soldRaw: Map<String, Any> = emptyMap(),
    val isModify: Boolean = false
)
