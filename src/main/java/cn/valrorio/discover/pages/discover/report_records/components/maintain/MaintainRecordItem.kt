/*
 * Holds one maintenance record row with an optional nested sub-record, and derives its display
 * total and the map used for routing. Every field has an empty default, so partial data still
 * builds.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import cn.valrorio.common.utils.FormatUtil
import java.util.Locale

data class MaintainRecordItem(
    val id: String = "",
    val orderId: String = "",
    val brandLogo: String = "",
    val brandName: String = "",
    val vin: String = "",
    val priceText: String = "",
    val price: Double = 0.0,
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val user: MaintainUser = MaintainUser(),
    val maintainRecord: MaintainSubRecord? = null,
    val maintainRecordTip: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * Blank and "0" both count as no order.
     */
    val hasOrder: Boolean
        get() = orderId.isNotBlank() && orderId != "0"

    // Falls back to the order id, then to vin + date + result, when no id is set
    val stableKey: String
        get() = id.ifBlank { if (orderId.isBlank()) "$vin$date$result" else orderId }

    /**
     * If the sub-record has an order, both prices are summed to two decimals (120.5 + 30 gives
     * "150.50"); otherwise priceText, or price when that is blank, goes through FormatUtil.
     */
    fun totalPriceText(): String {
        val child = maintainRecord
        return if (child?.hasOrder == true) {
            // Locale.US keeps the dot as the decimal separator on every device locale.
            String.format(Locale.US, "%.2f", price + child.price)
        } else {
            FormatUtil.trimTrailingZeroFraction(priceText.ifBlank { price.toString() })
        }
    }

    fun toRouteMap(): Map<String, Any?> {
        val child = maintainRecord
        // Keys on the right of + replace the same keys from rawData, and "price" carries text
        // rather than the Double.
        return rawData + linkedMapOf(
            "id" to id,
            "orderId" to orderId,
            "brandLogo" to brandLogo,
            "brandName" to brandName,
            "vin" to vin,
            "price" to priceText.ifBlank { price.toString() },
            "count" to count,
            "date" to date,
            "result" to result,
            "user" to user.toRouteMap(),
            "maintainRecord" to child?.toRouteMap(),
            "maintainRecordTip" to maintainRecordTip
        )
    }
}
