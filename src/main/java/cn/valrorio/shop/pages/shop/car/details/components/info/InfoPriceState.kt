/*
 * Derives the price display for a car detail page from an InfoBill and three reference figures.
 * rawPrice chooses one bill price, and price, priceUnit and checkExternalBiddingPrice interpret
 * it. The values "-1" and anything containing an x pass through as non-numeric markers. The four
 * InfoDiffPrice getters each compare rawPrice against newCarPrice, zhidaojiaValue, or
 * zhidaojiaValue plus carTax, gated by bill flags and isXny. Every member is a getter, so each
 * value is recomputed on every access and nothing is cached.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoPriceState(
    val bill: InfoBill,
    val newCarPrice: Double,
    val zhidaojiaValue: Double,
    val carTax: Double,
) {
    val rawPrice: String
        get() = when {
            // The first non-blank field wins in this order, so shopPrice hides the others even
            // when they are set; all blank gives "", which makes price "" too.
            bill.shopPrice.isNotBlank() -> bill.shopPrice
            bill.externalBiddingPrice.isNotBlank() -> bill.externalBiddingPrice
            bill.hallShopPrice.isNotBlank() -> bill.hallShopPrice
            bill.hallPrice.isNotBlank() -> bill.hallPrice
            else -> ""
        }

    /**
     * For example "12.5" gives true, while "", "0", "-1" and "3x" give false.
     */
    val checkExternalBiddingPrice: Boolean
        get() = rawPrice.isNotBlank() && rawPrice != "0" && rawPrice != "-1" && !rawPrice.contains("x", ignoreCase = true)

    // The differences below also need a price that parses: an unparsable one would count as 0.
    private val hasNumericPrice: Boolean
        get() = checkExternalBiddingPrice && rawPrice.toDoubleOrNull() != null

    // Prices below one "\u4e07" are converted to plain yuan for display.
    val price: String
        get() {
            if (rawPrice.isBlank()) return ""
            if (rawPrice == "-1" || rawPrice.contains("x", ignoreCase = true)) return rawPrice
            val value = rawPrice.toDoubleOrNull() ?: return rawPrice
            // Example: "0.85" becomes 0.85 * 10000 = 8500 in yuan, while "12.5" is returned
            // unchanged.
            return if (value < 1) (value * 10000).roundText() else rawPrice
        }

    val priceUnit: String
        get() {
            val value = rawPrice.toDoubleOrNull()
            return if (rawPrice.isNotBlank() && rawPrice != "-1" && !rawPrice.contains("x", ignoreCase = true) && value != null && value < 1) "\u5143" else "\u4e07"
        }

    val priceImg: String
        get() = when {
            // Reads the bill fields directly rather than the field rawPrice chose, and an external
            // bidding price with a nonzero priceType takes precedence over the hall price type.
            bill.externalBiddingPrice.isNotBlank() && bill.priceType.isNotBlank() && bill.priceType != "0" -> "https://download.autotrade.example/app/price/${bill.priceType}.png"
            bill.hallPrice.isNotBlank() && bill.hallPriceType.isNotBlank() && bill.hallPriceType != "0" -> "https://download.autotrade.example/app/price/${bill.hallPriceType}.png"
            else -> ""
        }

    // New-energy vehicle: pure electric, range-extended, hydrogen, or any hybrid/electric motor.
    fun isXny(): Boolean = bill.carMotor == "\u7eaf\u7535\u52a8" || bill.carMotor == "\u589e\u7a0b\u5f0f" ||
        bill.carMotor == "\u6c22\u71c3\u6599" || bill.carMotor.contains("\u6df7") || bill.carMotor.contains("\u7535")

    val carPrice: InfoDiffPrice
        get() {
            // Shown only for cars that are not new-energy; newEnergy covers those cars with the
            // same flag but compares against zhidaojiaValue.
            val show = newCarPrice != 0.0 && bill.showNewprice && !isXny()
            // An unparsable price counts as 0 here; hasNumericPrice keeps that difference hidden.
            val diff = newCarPrice - (rawPrice.toDoubleOrNull() ?: 0.0)
            // toInt truncates toward zero, so a gap under 1, such as 20.0 - 19.4 = 0.6, hides the
            // difference.
            return InfoDiffPrice(show, hasNumericPrice && show && diff.toInt() != 0, newCarPrice.fixed2(), diff.diffText())
        }

    val zhidaojia: InfoDiffPrice
        get() {
            // Ignores isXny, so this can appear alongside either carPrice or newEnergy.
            val show = zhidaojiaValue != 0.0 && bill.showZdj
            val diff = zhidaojiaValue - (rawPrice.toDoubleOrNull() ?: 0.0)
            return InfoDiffPrice(show, hasNumericPrice && show && diff.toInt() != 0, zhidaojiaValue.fixed2(), diff.diffText())
        }

    val newEnergy: InfoDiffPrice
        get() {
            val show = zhidaojiaValue != 0.0 && bill.showNewprice && isXny()
            val diff = zhidaojiaValue - (rawPrice.toDoubleOrNull() ?: 0.0)
            return InfoDiffPrice(show, hasNumericPrice && show && diff.toInt() != 0, zhidaojiaValue.fixed2(), diff.diffText())
        }

    val newPrice: InfoDiffPrice
        get() {
            val show = bill.showNewprice && bill.showZdj && zhidaojiaValue != 0.0
            // Example: a zhidaojiaValue of 20, a carTax of 1.5 and a price of "19" give 2.5, so
            // the difference shows next to the combined label.
            val diff = zhidaojiaValue + carTax - (rawPrice.toDoubleOrNull() ?: 0.0)
            return InfoDiffPrice(show, show && hasNumericPrice && diff.toInt() != 0, "${zhidaojiaValue.fixed2()}\u4e07+${carTax.roundText()}\u4e07\u8d2d\u7f6e\u7a0e", diff.diffText())
        }
}
