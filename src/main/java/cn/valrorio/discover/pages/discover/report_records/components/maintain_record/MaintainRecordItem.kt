/*
 * Models one maintenance record entry, optionally paired with a sub-record, deriving a list key
 * and a combined price and flattening itself into a route map.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import cn.valrorio.common.utils.FormatUtil
import java.util.Locale

internal data class MaintainRecordItem(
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
    val user: MaintainRecordUser = MaintainRecordUser(),
    val maintainRecord: MaintainRecordSubItem? = null,
    val maintainRecordTip: String = "",
    val reportUrl: String = "",
    val token: String = "",
    val configImg: String = "",
    val rawData: Map<String, Any?> = emptyMap(),
) {
    /**
     * A "0" orderId counts as no order, like a blank one.
     */
    val hasOrder: Boolean
        get() = orderId.isNotBlank() && orderId != "0"

    /**
     * Falls back from id to orderId to vin, date and result joined, so records matching on those
     * share a key.
     */
    val stableKey: String
        get() = id.ifBlank {
            orderId.ifBlank { "$vin$date$result" }
        }

    fun totalPriceText(): String {
        val sub = maintainRecord
        // Prices are summed only when the sub-record has an order, e.g. 120.5 + 30 gives "150.50".
        if (sub != null && sub.hasOrder) {
            val total = price + sub.price
            return String.format(Locale.US, "%.2f", total)
        }
        // A blank priceText falls back to price, e.g. 80.0 becomes "80.0" before trimming.
        val candidate = priceText.ifBlank { price.toString() }
        return FormatUtil.trimTrailingZeroFraction(candidate)
    }

    fun toRouteMap(): Map<String, Any?> {
        val mapped = linkedMapOf<String, Any?>(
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
            "maintainRecord" to maintainRecord?.toRouteMap(),
            "maintainRecordTip" to maintainRecordTip,
            "reportUrl" to reportUrl,
            "token" to token,
            "configImg" to configImg,
        )
        // In Kotlin's map plus the right side wins, so typed fields override rawData entries with
        // the same key.
        return rawData + mapped
    }
}
