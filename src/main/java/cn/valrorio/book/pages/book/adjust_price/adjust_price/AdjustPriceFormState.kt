/*
 * Holds the price-adjustment form: seven price strings, each paired with an Int type code, plus
 * cost and sale lists, a stock flag and target ids. canSave decides whether the form may be saved,
 * and toRequestMap flattens the same fields into a keyed map.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

internal data class AdjustPriceFormState(
    val bidPrice: String = "",
    val bpType: Int = 0,
    val staffPrice: String = "",
    val stpType: Int = 0,
    val shopStaffPrice: String = "",
    val sspType: Int = 0,
    val shopPrice: String = "",
    val shpType: Int = 0,
    val marketPrice: String = "",
    val mpType: Int = 0,
    val wholesalePrice: String = "",
    val wpType: Int = 0,
    val hallPrice: String = "",
    val hpType: Int = 0,
    val costList: List<Any?> = emptyList(),
    val saleList: List<Any?> = emptyList(),
    val stock: Boolean = true,
    val ids: List<Any?> = emptyList(),
) {
    /**
     * Needs at least one id. When isBook is false, only bid, hall, shop-staff or shop price count,
     * so a lone marketPrice of "12" gives false. When isBook is true, any non-blank price or
     * non-empty list is enough.
     */
    fun canSave(isBook: Boolean): Boolean {
        if (ids.isEmpty()) return false

        // Whitespace-only input such as "  " counts as not entered.
        val hasBatchPrice = bidPrice.isNotBlank() || hallPrice.isNotBlank() || shopStaffPrice.isNotBlank()
        if (!isBook) {
            return hasBatchPrice || shopPrice.isNotBlank()
        }
        return hasBatchPrice ||
            staffPrice.isNotBlank() ||
            shopPrice.isNotBlank() ||
            marketPrice.isNotBlank() ||
            wholesalePrice.isNotBlank() ||
            costList.isNotEmpty() ||
            saleList.isNotEmpty()
    }

    /**
     * Every key is always present, so type codes go out even when their price is blank. Each list
     * element passes through toRequestValue.
     */
    fun toRequestMap(): Map<String, Any> =
        mapOf(
            "stock" to stock,
            "bidPrice" to bidPrice,
            "bpType" to bpType,
            "staffPrice" to staffPrice,
            "stpType" to stpType,
            "shopStaffPrice" to shopStaffPrice,
            "sspType" to sspType,
            "shopPrice" to shopPrice,
            "shpType" to shpType,
            "marketPrice" to marketPrice,
            "mpType" to mpType,
            "wholesalePrice" to wholesalePrice,
            "wpType" to wpType,
            "hallPrice" to hallPrice,
            "hpType" to hpType,
            "costList" to costList.map { it.toRequestValue() },
            "saleList" to saleList.map { it.toRequestValue() },
            "ids" to ids.map { it.toRequestValue() },
        )
}
