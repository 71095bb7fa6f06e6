package cn.valrorio.msg.services

import cn.valrorio.common.models.MsgType
import org.json.JSONArray
import org.json.JSONObject

private val MSG_BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill,
    MsgType.AddBillCost,
    MsgType.AddBillSale,
    MsgType.ModifyBill,
    MsgType.ModifyBillCost,
    MsgType.ModifyBillSale,
    MsgType.RestoreBill,
)

private val MSG_BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill,
)

private val MSG_BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
    MsgType.CarStatusPerson,
    MsgType.AnnuIns,
    MsgType.ComInsur,
    MsgType.SalePeriod,
)

/**
 * A subset of MSG_BILL_PRICE_TYPES, covering only the three price-change types.
 */
private val MSG_BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
)

private val MSG_DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill,
    MsgType.ModifyDailyBill,
    MsgType.RestoreDailyBill,
)

private val MSG_DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval,
    MsgType.RecheckDailyApproval,
    MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval,
    MsgType.PassDailyApproval,
    MsgType.PassDailyApprovalCopies,
)

private val MSG_DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill,
)

private val MSG_APPROVAL_ENTRY_TYPES = setOf(
    MsgType.Approval,
    MsgType.RecheckApproval,
)

private val MSG_APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval,
    MsgType.RefuseApproval,
    MsgType.PassApproval,
    MsgType.PassApprovalCopies,
)

private val MSG_ASK_OFF_TYPES = setOf(
    MsgType.AskOff,
    MsgType.PassAskOff,
    MsgType.RefuseAskOff,
)

private val MSG_CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr,
    MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr,
    MsgType.RecheckRuKuAppr,
)

/**
 * Holds the four approval request types plus their pass, copy and refuse outcomes, so any change
 * to MSG_CHURU_APPROVAL_TYPES also changes this set.
 */
private val MSG_CHURU_TYPES = MSG_CHURU_APPROVAL_TYPES + setOf(
    MsgType.PassChuKuAppr,
    MsgType.PassChuKuApprCopies,
    MsgType.RefuseChuKuAppr,
    MsgType.PassRuKuAppr,
    MsgType.PassRuKuApprCopies,
    MsgType.RefuseRuKuAppr,
)

private val MSG_CUSTOMER_TYPES = setOf(
    MsgType.AskFloorPrice,
    MsgType.CustomerOwner,
    MsgType.CommonCustomer,
    MsgType.MyCustomer,
    MsgType.ShopSellCar,
    MsgType.SellCar,
    MsgType.AskCar,
    MsgType.KuaishouSellCar,
    MsgType.KuaishouAskCar,
    MsgType.WxshopSellCar,
    MsgType.WxshopAskCar,
)

private val MSG_BOOKSET_NOTICE_TYPES = setOf(
    MsgType.DeleteBookset,
    MsgType.ExitBookset,
    MsgType.RemoveBookset,
    MsgType.RestoreBookset,
    MsgType.TransferBooksetRoot,
    MsgType.ApplyJoinBooksetReply,
)

private val MSG_BOOK_SCOPE_NOTICE_TYPES = setOf(
    MsgType.DeleteBook,
    MsgType.ExitBook,
    MsgType.RemoveBook,
    MsgType.RestoreBook,
    MsgType.TransferRoot,
)

/**
 * Adds ApplyJoinReply on top of the scoped book notices, so the scope set stays the narrower one.
 */
private val MSG_BOOK_NOTICE_TYPES = MSG_BOOK_SCOPE_NOTICE_TYPES + setOf(
    MsgType.ApplyJoinReply,
)

private val MSG_PARTNER_NOTICE_TYPES = setOf(
    MsgType.PartnerBill,
    MsgType.PartnerBillReply,
    MsgType.ColleagueBill,
    MsgType.ColleagueBillReply,
)

private val MSG_STORE_NOTICE_TYPES = setOf(
    MsgType.DeleteStore,
    MsgType.ExitStore,
    MsgType.RemoveStore,
    MsgType.ExitMarket,
    MsgType.RemoveMarket,
    MsgType.RestoreStore,
    MsgType.ApplyJoinStoreReply,
    MsgType.ApplyJoinMarketReply,
    MsgType.ApplyAgencyStoreReply,
    MsgType.SetStoreManager,
    MsgType.RescindStoreRoot,
    MsgType.TransferStoreRoot,
    MsgType.DeleteCar,
)

private val MSG_STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice,
)

private val MSG_CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract,
    MsgType.RevokeContract,
    MsgType.RefuseContract,
    MsgType.ContractValid,
    MsgType.ContractBreak,
)

/**
 * Union of the groups that trigger a notice-settings prompt. RestoreBill and RestoreDailyBill are
 * removed, so restore messages never prompt. DeleteCar and the Shop price types are added here by
 * hand, apart from their store sets.
 */
private val MSG_NOTICE_CONFIG_PROMPT_TYPES = (
    (MSG_BILL_RECORD_TYPES - MsgType.RestoreBill) +
        MSG_BILL_NOTICE_TYPES +
        MSG_BILL_PRICE_TYPES +
        (MSG_DAILY_BILL_RECORD_TYPES - MsgType.RestoreDailyBill) +
        MSG_DAILY_APPROVAL_TYPES +
        MSG_DAILY_NOTICE_TYPES +
        MSG_APPROVAL_ENTRY_TYPES +
        MSG_APPROVAL_CAR_TYPES +
        MSG_ASK_OFF_TYPES +
        MSG_CHURU_TYPES +
        MSG_CUSTOMER_TYPES +
        MSG_CONTRACT_TYPES +
        setOf(
            MsgType.NewStockCar,
            MsgType.NewSoldCar,
            MsgType.DeleteCar,
            MsgType.ShopAdjustPrice,
            MsgType.ShopReducedPrice,
            MsgType.ShopRisePrice,
            MsgType.ModifyPrice,
            MsgType.PreviewNotice,
        )
    )

private const val ROUTE_MAIN = "pages/MainPage"
private const val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_BOOK_CAR_RECORDS = "pages/book/car/records/records"
private const val ROUTE_BOOK_SHENPI = "pages/book/shenpi/shenpi/shenpi"
private const val ROUTE_BOOK_ATTENDANCE = "pages/book/attendance/attendance/attendance"
private const val ROUTE_BOOK_CUSTOMER = "pages/book/customer/customer/customer"
private const val ROUTE_BOOK_DAILY_CREATE = "pages/book/daily/create/create"
private const val ROUTE_BOOK_DEPOSIT = "pages/book/deposit/deposit/deposit"
private const val ROUTE_BOOK_CONTACTS = "pages/book/manage/contacts/contacts/contacts"
private const val ROUTE_BOOKSET_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"
private const val ROUTE_CONTRACT_PREVIEW = "pages/book/contract/preview/preview/preview"
private const val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
private const val ROUTE_SHOP_PREVIEW = "pages/shop/popularize/statistics/preview/preview/preview"
private const val ROUTE_SHOP_CAR_DETAILS = "pages/shop/car/details/details"
private const val ROUTE_SHOP_MARKETS = "pages/shop/manage/markets/markets/markets"
private const val ROUTE_SHOP_CONTACTS = "pages/shop/manage/contacts/contacts/contacts"
private const val ROUTE_DISCOVER_WHOLESALE = "pages/discover/wholesale/details/details"
private const val ROUTE_DISCOVER_MARKET_DETAILS = "pages/discover/market/details/details"
private const val ROUTE_CORP_CORPS = "pages/user/corp/corps/corps"
private const val ROUTE_NOTICE_SETTING = "pages/user/setting/notice/notice"

// "code" takes precedence; "status" is the fallback when "code" is absent or unparsable.
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * Keys are turned into strings, so a map with key 1 and a map with key "1" collapse to one entry.
 * A String is parsed as a JSON object, and a parse failure gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this.entries.associate { "${it.key}" to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Elements that do not convert to a map are dropped without notice. Any input that is not a
 * list-like type gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is JSONArray -> (0 until this.length()).mapNotNull { this.opt(it).asMap() }
    is List<*> -> this.mapNotNull { it.asMap() }
    is Array<*> -> this.mapNotNull { it.asMap() }
    else -> emptyList()
}

/**
 * Zero, negative and unparsable entries are dropped, because asLong falls back to 0. A JSON string
 * holding an array is parsed recursively, and malformed text gives an empty list.
 */
private fun Any?.asLongList(): List<Long> = when (this) {
    is JSONArray -> (0 until this.length()).mapNotNull { this.opt(it).asLong().takeIf { v -> v > 0L } }
    is List<*> -> this.mapNotNull { it.asLong().takeIf { v -> v > 0L } }
    is Array<*> -> this.mapNotNull { it.asLong().takeIf { v -> v > 0L } }
    is String -> runCatching { JSONArray(this).asLongList() }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * A linked map keeps the key order that the JSONObject reports.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

/**
 * JSONObject.NULL becomes a real null, so that null checks on the converted maps work. Nested
 * objects and arrays are converted recursively into maps and lists.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> this.toMap()
    is JSONArray -> (0 until this.length()).map { this.opt(it).normalizeJsonValue() }
    else -> this
}

/**
 * Null and unknown types both give an empty string, so absent and blank values look the same to
 * callers.
 */
private fun Any?.asString(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> ""
}

/**
 * Fractional numbers are truncated. A string such as "12.5" is not parsed and gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Unlike asLong, decimal strings are accepted through a double parse: "12.9" gives 12. A string
 * that fails both parses gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Only the exact strings "true" and "1" count as true. "TRUE" and "yes" give false, not the
 * default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> this == "true" || this == "1"
    else -> default
}
