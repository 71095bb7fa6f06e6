package cn.valrorio.book.pages.book.customer.create.components.sold_records

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun showConfirmAwait(
    content: String,
    confirmText: String
): Boolean {
    // Resumes only while the caller is still suspended, so a cancelled wait ignores a late
    // callback. The result is true only when the confirm button was tapped.
    return suspendCancellableCoroutine { continuation ->
        Uni.showModal(
            content = content,
            showCancel = true,
            cancelText = "取消",
            confirmText = confirmText
        ) { result: UniShowModalResult ->
            if (continuation.isActive) {
                continuation.resume(result.confirm)
            }
        }
    }
}

private fun Map<String, Any?>.customerId(): Long {
    // A zero or negative id falls through to customerId.
    return this["id"].asLong().takeIf { it > 0L } ?: this["customerId"].asLong()
}

private fun currentUserUinfo(): Map<String, Any?> {
    return mapOf(
        "wx" to "",
        "phone" to userService.user.phone.trim(),
        "portraitUrl" to userService.user.portraitUrl.trim(),
        "nickname" to userService.user.nickname.trim(),
        "userId" to userService.user.userId
    )
}

private fun buildRemoteDetailsBill(
    bindItem: Map<String, Any?>,
    loadedBill: Map<String, Any?>
): Map<String, Any?> {
    val payloadBill = loadedBill["bill"].asMap().orEmpty()
    // Later putAll calls win: fields under "bill" override the loaded bill, which overrides the
    // bind item.
    val merged = bindItem.toMutableMap().apply {
        putAll(loadedBill)
        putAll(payloadBill)
    }
    val payloadShop = loadedBill["shop"].asMap().orEmpty()
    val bindShop = bindItem["shop"].asMap().orEmpty()
    // Each id takes the first positive candidate in list order. 0 means none was found.
    val storeId = listOf(
        merged["storeId"].asLong(),
        payloadShop["storeId"].asLong(),
        bindShop["storeId"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    val shopBillId = listOf(
        merged["sbId"].asLong(),
        merged["shopBillId"].asLong(),
        bindItem["sbId"].asLong(),
        bindItem["shopBillId"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    val billId = listOf(
        merged["billId"].asLong(),
        bindItem["billId"].asLong(),
        merged["id"].asLong()
    ).firstOrNull { it > 0L } ?: 0L
    // Only null falls through here, so a blank carImg still beats carImage.
    val carImg = merged["carImg"] ?: merged["carImage"] ?: bindItem["carImage"]
    // Falls back to the signed-in user when no uinfo map is found on the bill or either shop.
    val uinfo =
        merged["uinfo"].asMap() ?: payloadShop["uinfo"].asMap() ?: bindShop["uinfo"].asMap()
            ?: currentUserUinfo()
    return merged.apply {
        // billId is always written, even when it is 0.
        put("billId", billId)
        // storeId and sbId are written only when positive, so a merged value is never replaced by
        // 0.
        if (storeId > 0L) {
            put("storeId", storeId)
        }
        if (shopBillId > 0L) {
            put("sbId", shopBillId)
        }
        carImg?.let { put("carImg", it) }
        // A blank status from both sources becomes "库存".
        put("saleStatus", merged["saleStatus"].asString(bindItem["saleStatus"].asString()).ifBlank { "库存" })
        put("uinfo", uinfo)
    }
}

private fun resolveRole(item: Map<String, Any?>, bookRole: String): String {
    // An explicit bookRole wins over the item's. If both are blank, the role is "成员".
    return bookRole.trim().ifBlank { item["bookRole"].asString().trim() }.ifBlank { "成员" }
}

private fun Map<String, Any?>.soldItemsText(): String {
    return this["items"].asValueList()
        .map { it.asString().trim() }
        .filter { it.isNotBlank() }
        .joinToString("、")
}

private fun Map<String, Any?>.durationText(): String {
    val inTime = this["inTime"].asString().trim()
    val outTime = this["outTime"].asString().trim()
    if (inTime.isBlank() || outTime.isBlank()) {
        return ""
    }
    val inMillis = parseDateTime(inTime)
    val outMillis = parseDateTime(outTime)
    // Text that fails to parse is treated the same as a missing time.
    if (inMillis <= 0L || outMillis <= 0L) {
        return ""
    }
    // abs makes the field order irrelevant. Minutes are dropped: 90,000,000 ms is 1 day plus 1
    // hour, giving "1天1小时".
    val diff = kotlin.math.abs(outMillis - inMillis)
    val days = diff / 86_400_000L
    val hours = (diff / 3_600_000L) % 24L
    // Spans under one hour still show "0小时" rather than an empty string.
    if (days == 0L && hours == 0L) {
        return "0小时"
    }
    return buildString {
        if (days > 0L) {
            append("${days}天")
        }
        if (hours > 0L) {
            append("${hours}小时")
        }
    }
}

private fun parseDateTime(value: String): Long {
    val text = value.trim()
    if (text.isBlank()) {
        return 0L
    }
    // Maps the ISO 'T' separator and slash-separated dates onto the single dashed layout the
    // patterns expect.
    val normalized = text.replace("T", " ").replace("/", "-")
    // Try each pattern in turn and take the first that yields a positive timestamp
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        // DateFormat.parse reads only a leading match, so "yyyy-MM-dd" would accept a full
        // timestamp and drop its time. That is why longer patterns are tried first. A result at or
        // before the epoch counts as a failure.
        val millis = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).parse(normalized)?.time ?: 0L
        }.getOrDefault(0L)
        if (millis > 0L) {
            return millis
        }
    }
    return 0L
}

private fun formatAmount(value: Double): String {
    return FormatUtil.formatStatAmount(value, 2)
}

private fun Map<String, Any?>.toBill(): Bill {
    return Bill(
        billId = this["billId"].asLong(this["id"].asLong()),
        bookId = this["bookId"].asLong(),
        bookRole = this["bookRole"].asString(),
        billType = this["billType"].asString(),
        carId = this["carId"].asString(),
        carBrand = this["carBrand"].asString(),
        carBrandId = this["carBrandId"].asString(),
        carSystem = this["carSystem"].asString(this["carSeries"].asString()),
        carSeriesId = this["carSeriesId"].asString(),
        carType = this["carType"].asString(),
        carInfoType = this["carInfoType"].asString(),
        carColor = this["carColor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        carMotor = this["carMotor"].asString(),
        truckType = this["truckType"].asString(),
        horsepower = this["horsepower"].asString(),
        truckActuator = this["truckActuator"].asString(),
        truckSeating = this["truckSeating"].asString(),
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckMeasure = this["truckMeasure"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        getCarDate = this["getCarDate"].asString(),
        getcarPerson = this["getcarPerson"].asString(),
        getCarChannel = this["getCarChannel"].asString(),
        customerSource = this["customerSource"].asString(),
        carLocation = this["carLocation"].asString(),
        licenseNumber = this["licenseNumber"].asString(),
        carVIN = this["carVIN"].asString(),
        carNum = this["carNum"].asString(),
        carStatus = this["carStatus"].asString(),
        stockDays = this["stockDays"].asInt(),
        carStatusDays = this["carStatusDays"].asString(),
        carImage = this["carImage"].toImageList(),
        carVideo = this["carVideo"].asString(),
        allCost = this["allCost"].toMoneyInfo(),
        allSale = this["allSale"].toMoneyInfo(),
        allYeji = this["allYeji"].toMoneyInfo(),
        yingli = this["yingli"].toMoneyInfo(),
        chengben = this["chengben"].toMoneyInfo(),
        lirun = this["lirun"].toMoneyInfo(),
        yeji = this["yeji"].toMoneyInfo(),
        ticheng = this["ticheng"].toMoneyInfo(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        priceType = this["priceType"].asString(),
        floorPrice = this["floorPrice"].asString(),
        estPrice = this["estPrice"].asString(),
        assessPrice = this["assessPrice"].asString(),
        soldMoney = this["soldMoney"].toMoneyInfo(),
        saleStatus = this["saleStatus"].asString(),
        saleDate = this["saleDate"].asString(),
        assessDate = this["assessDate"].asString(),
        assessPerson = this["assessPerson"].asString(),
        profit = this["profit"].asString(),
        carport = this["carport"].asString(),
        churuStatus = this["churuStatus"].asInt(),
        hecheStatus = this["hecheStatus"].asBoolean()
    )
}

private fun Any?.toMoneyInfo(): MoneyInfo {
    val source = this.asMap()
    // A map supplies name and value separately. Any other value is read as both the name and the
    // amount.
    return if (source != null) {
        MoneyInfo(
            name = source["name"].asString(),
            value = source["value"].asDouble()
        )
    } else {
        MoneyInfo(
            name = this.asString(),
            value = this.asDouble()
        )
    }
}

private fun Any?.toImageList(): ImageList {
    val source = this.asMap()
    if (source != null) {
        // The list position is the sortIndex when an item has none.
        val list = source["list"].asRecordList().mapIndexed { index, item ->
            item.toImageItem(index)
        }
        // A blank "first" falls back to the first item's url.
        val first = source["first"].asString().ifBlank { list.firstOrNull()?.url.orEmpty() }
        return ImageList(list = list, first = first)
    }
    val text = this.asString().trim()
    // A plain string is taken as a single URL. Text starting with "[" or "{" is left to
    // asValueList.
    if (text.isNotBlank() && !text.startsWith("[") && !text.startsWith("{")) {
        val items = listOf(ImageItem(url = text))
        return ImageList(list = items, first = text)
    }
    val urls = this.asValueList().mapNotNull { item ->
        item.asString().trim().takeIf { it.isNotBlank() } ?: item.asMap()?.imageUrl()
    }
    val items = urls.mapIndexed { index, url ->
        ImageItem(sortIndex = index, url = url)
    }
    return ImageList(list = items, first = items.firstOrNull()?.url.orEmpty())
}

private fun Map<String, Any?>.toImageItem(index: Int): ImageItem {
    return ImageItem(
        sortIndex = this["sortIndex"].asInt(index),
        type = this["type"].asInt(),
        url = imageUrl(),
        remarks = this["remarks"].asString()
    )
}

private fun Map<String, Any?>.imageUrl(): String {
    // Keys are tried in this order, and the first non-blank one wins.
    return this["url"].asString()
        .ifBlank { this["src"].asString() }
        .ifBlank { this["path"].asString() }
        .ifBlank { this["image"].asString() }
        .ifBlank { this["img"].asString() }
}

private fun Map<String, Any?>.responseCode(): Int {
    // Falls back to "status" when "code" is absent.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A blank msg also yields the default.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}
