/*
 * The bill fields the share page reads: id, sale and exit status, VIN, listing price and closed
 * flag.
 */
package cn.valrorio.book.pages.book.car.share.share

data class ShareBill(
    val billId: Long = 0,
    val saleStatus: String = "库存",
    val exitStatus: Int = 0,
    val carVIN: String = "",
    val externalBiddingPrice: String = "",
    val closed: Boolean = false
)
