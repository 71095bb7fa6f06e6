package cn.valrorio.shop.pages.shop.car.details.components.setting

import cn.valrorio.common.constants.BillData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyBill
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyCar
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyCitywideOrder
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyFromData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyFromPerson
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyLocationData
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyLocationPoint
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyOilCost
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyShop
import cn.valrorio.shop.pages.shop.car.details.components.agency.AgencyStoreLocation

/**
 * The price types go out as integers here, while toRouteMap passes them as raw strings. The
 * "refresh" flag is always true.
 */
private fun SettingBill.refreshPayload(): Map<String, Any?> {
    return mapOf(
        "refresh" to true,
        "sbId" to sbId,
        "saleStatus" to saleStatus,
        "externalBiddingPrice" to externalBiddingPrice,
        "shopPrice" to shopPrice,
        "hallPrice" to hallPrice,
        "hallShopPrice" to hallShopPrice,
        "floorPrice" to floorPrice,
        "priceType" to priceType.asInt(),
        "hallPriceType" to hallPriceType.asInt()
    )
}

private fun SettingBill.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "sbId" to sbId,
        "billId" to billId,
        "bookId" to bookId,
        "storeId" to storeId,
        "saleStatus" to saleStatus,
        "carId" to carId,
        "billType" to billType,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "carGearbox" to carGearbox,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPrice" to hallPrice,
        "floorPrice" to floorPrice,
        "shopPrice" to shopPrice,
        "hallShopPrice" to hallShopPrice,
        "priceType" to priceType,
        "hallPriceType" to hallPriceType,
        "transferTimes" to transferTimes,
        "showTransferTimes" to showTransferTimes,
        "firstLicenceDate" to firstLicenceDate,
        "showDownPayment" to showDownPayment,
        "firstPay" to firstPay,
        "showMonthlyInstallment" to showMonthlyInstallment,
        "monthMoney" to monthMoney,
        "month0" to month0,
        "month1" to month1,
        "month2" to month2,
        "month3" to month3,
        "stages" to stages,
        "showNewprice" to showNewprice,
        "showZdj" to showZdj,
        "maintenance" to maintenance,
        "claimSettlement" to claimSettlement,
        "batteryReport" to batteryReport,
        "mileagerecord" to mileagerecord,
        "agencyRemarks" to agencyRemarks,
        "introduce" to introduce,
        "carMotor" to carMotor,
        "fromPerson" to mapOf(
            "userId" to fromPerson.userId,
            "portraitUrl" to fromPerson.portraitUrl,
            "nickname" to fromPerson.nickname,
            "phone" to fromPerson.phone
        ),
        "from" to from.toRouteMap()
    )
}

/**
 * storeLocation is nested as its own map, so the route keeps the same shape that
 * toSettingStoreLocation reads back.
 */
private fun SettingFrom.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "type" to type,
        "storeId" to storeId,
        "userId" to userId,
        "fromShopUserId" to fromShopUserId,
        "storePortrait" to storePortrait,
        "storeName" to storeName,
        "nickname" to nickname,
        "wx" to wx,
        "phone" to phone,
        "showTip" to showTip,
        "bookName" to bookName,
        "portraitUrl" to portraitUrl,
        "floorPrice" to floorPrice,
        "salePrice" to salePrice,
        "sbId" to sbId,
        "agencyRemarks" to agencyRemarks,
        "storeLocation" to storeLocation.toRouteMap()
    )
}

/**
 * The owner is reduced to their phone number.
 */
private fun SettingShop.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "storeId" to storeId,
        "market" to market,
        "storeRole" to storeRole,
        "carRefresh" to carRefresh,
        "carDelete" to carDelete,
        "owner" to mapOf("phone" to owner.phone)
    )
}

/**
 * The agency form gets only the identity fields and the source data. fromPerson is reduced to
 * userId, and the prices and display flags are dropped.
 */
private fun SettingBill.toAgencyBill(): AgencyBill {
    return AgencyBill(
        billId = billId,
        sbId = sbId,
        bookId = bookId,
        storeId = storeId,
        fromPerson = AgencyFromPerson(userId = fromPerson.userId),
        from = AgencyFromData(
            type = from.type,
            storeId = from.storeId,
            userId = from.userId,
            fromShopUserId = from.fromShopUserId,
            storePortrait = from.storePortrait,
            storeName = from.storeName,
            nickname = from.nickname,
            wx = from.wx,
            phone = from.phone,
            showTip = from.showTip,
            bookName = from.bookName,
            portraitUrl = from.portraitUrl,
            salePrice = from.salePrice,
            floorPrice = from.floorPrice,
            sbId = from.sbId,
            agencyRemarks = from.agencyRemarks,
            storeLocation = AgencyStoreLocation(
                address = from.storeLocation.address,
                province = from.storeLocation.province,
                city = from.storeLocation.city,
                location = AgencyLocationData(
                    location = AgencyLocationPoint(
                        lng = from.storeLocation.location.location.lng,
                        lat = from.storeLocation.location.location.lat
                    ),
                    title = from.storeLocation.location.title
                )
            )
        )
    )
}

/**
 * Only the id fields, colleaguePrice, the citywide order status pair and the oil cost location are
 * carried over.
 */
private fun SettingCar.toAgencyCar(): AgencyCar {
    return AgencyCar(
        id = id,
        sbId = sbId,
        billId = billId,
        storeId = storeId,
        bookId = bookId,
        colleaguePrice = colleaguePrice,
        citywideOrder = AgencyCitywideOrder(
            status = citywideOrder.status,
            applyStatus = citywideOrder.applyStatus
        ),
        oilCost = AgencyOilCost(
            location = AgencyLocationData(
                location = AgencyLocationPoint(
                    lng = oilCost.location.location.lng,
                    lat = oilCost.location.location.lat
                ),
                title = oilCost.location.title
            )
        )
    )
}

/**
 * Only storeId, storeRole and market are carried. The refresh/delete permissions and owner stay in
 * SettingShop.
 */
private fun SettingShop.toAgencyShop(): AgencyShop {
    return AgencyShop(
        storeId = storeId,
        storeRole = storeRole,
        market = market
    )
}

/**
 * The value is trimmed first. Blank shows the "请输入" prompt and "-1" shows "面议". Anything else is
 * shown as is, so " 12.5 " becomes "12.5".
 */
private fun String.priceDisplay(): String {
    val value = trim()
    return when {
        value.isBlank() -> "请输入"
        value == "-1" -> "面议"
        else -> value
    }
}

/**
 * Blank and "-" both count as unset and show the "请选择" prompt.
 */
private fun String.recordText(): String {
    val value = trim()
    return if (value.isBlank() || value == "-") "请选择" else value
}

// "0", "-1" and values containing "x" are placeholders, not real minimum prices.
private fun String.isNumericMinPrice(): Boolean {
    // Only the literal strings "0" and "-1" are rejected, after trimming. So "0.0" and "1e3" still
    // count as numeric, while "12x" does not.
    val value = trim()
    if (value.isBlank() || value == "0" || value == "-1") return false
    if (value.contains("x", ignoreCase = true)) return false
    return value.toDoubleOrNull() != null
}

/**
 * Only a positive type maps to an image, for example "3" maps to ".../price/3.png". Any type of 0
 * or below gives an empty string.
 */
private fun String.priceImageUrl(): String {
    val type = asInt()
    return if (type > 0) "https://download.autotrade.example/app/price/$type.png" else ""
}

/**
 * The first BillData.priceType entry whose value matches is used. If none matches, the label falls
 * back to "默认".
 */
private fun String.priceTypeLabel(): String {
    val type = asInt()
    return BillData.priceType.firstOrNull { it.value == type }?.label ?: "默认"
}

// Scopes the event key to one bill when its id is known.
private fun priceTypeResultEventKey(baseKey: String, sbId: Long): String {
    // A bill id of 0 or below gives the shared base key. For example, base "k" with sbId 42 gives
    // "k.42", but with sbId 0 it gives "k". Pages without an id therefore share one event key.
    return if (sbId > 0L) "$baseKey.$sbId" else baseKey
}

private fun Map<String, Any?>.toSettingPageParams(): SettingPageParams {
    // Params may arrive wrapped in a "data" map.
    val source = this["data"].asMap() ?: this
    // The "is_root" value is passed as the fallback for "isRoot", so the camelCase key is read
    // first.
    return SettingPageParams(
        isRoot = source["isRoot"].asBoolean(source["is_root"].asBoolean()),
        bill = source["bill"].toSettingBill(),
        car = source["car"].toSettingCar(),
        shop = source["shop"].toSettingShop()
    )
}

/**
 * An object that is already a SettingBill is returned unchanged. Anything that is neither a
 * SettingBill nor a map yields a default SettingBill rather than failing.
 */
private fun Any?.toSettingBill(): SettingBill {
    if (this is SettingBill) return this
    val map = this.asMap() ?: return SettingBill()
    return SettingBill(
        sbId = map["sbId"].asLong(),
        billId = map["billId"].asLong(),
        bookId = map["bookId"].asLong(),
        storeId = map["storeId"].asLong(),
        saleStatus = map["saleStatus"].asString(),
        carId = map["carId"].asString(),
        billType = map["billType"].asString(),
        carType = map["carType"].asString(),
        truckType = map["truckType"].asString(),
        carSystem = map["carSystem"].asString(),
        carGearbox = map["carGearbox"].asString(),
        externalBiddingPrice = map["externalBiddingPrice"].asString(),
        hallPrice = map["hallPrice"].asString(),
        floorPrice = map["floorPrice"].asString(),
        shopPrice = map["shopPrice"].asString(),
        hallShopPrice = map["hallShopPrice"].asString(),
        priceType = map["priceType"].asString(),
        hallPriceType = map["hallPriceType"].asString(),
        transferTimes = map["transferTimes"].asString(),
        showTransferTimes = map["showTransferTimes"].asBoolean(),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        showDownPayment = map["showDownPayment"].asString(),
        firstPay = map["firstPay"].asString(),
        showMonthlyInstallment = map["showMonthlyInstallment"].asString(),
        monthMoney = map["monthMoney"].asString(),
        month0 = map["month0"].asString(),
        month1 = map["month1"].asString(),
        month2 = map["month2"].asString(),
        month3 = map["month3"].asString(),
        stages = map["stages"].asString(),
        showNewprice = map["showNewprice"].asBoolean(),
        showZdj = map["showZdj"].asBoolean(),
        showStaffMaintain = map["showStaffMaintain"].asBoolean(),
        showCustomerMaintain = map["showCustomerMaintain"].asBoolean(),
        showStaffMaintain2 = map["showStaffMaintain2"].asBoolean(),
        showCustomerMaintain2 = map["showCustomerMaintain2"].asBoolean(),
        showStaffBattery = map["showStaffBattery"].asBoolean(),
        showCustomerBattery = map["showCustomerBattery"].asBoolean(),
        showStaffMileagerecord = map["showStaffMileagerecord"].asBoolean(),
        showCustomerMileagerecord = map["showCustomerMileagerecord"].asBoolean(),
        maintenance = map["maintenance"].asString(),
        claimSettlement = map["claimSettlement"].asString(),
        batteryReport = map["batteryReport"].asString(),
        mileagerecord = map["mileagerecord"].asString(),
        agencyRemarks = map["agencyRemarks"].asString(),
        introduce = map["introduce"].asString(),
        carMotor = map["carMotor"].asString(map["energyType"].asString()),
        fromPerson = map["fromPerson"].toSettingFromPerson(),
        from = map["from"].toSettingFrom()
    )
}

/**
 * This follows the same rule as toSettingBill: an existing instance passes through, and a non-map
 * gives defaults.
 */
private fun Any?.toSettingFromPerson(): SettingFromPerson {
    if (this is SettingFromPerson) return this
    val map = this.asMap() ?: return SettingFromPerson()
    return SettingFromPerson(
        userId = map["userId"].asLong(),
        portraitUrl = map["portraitUrl"].asString(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString()
    )
}

/**
 * This follows the same pass-through-or-default rule. storeLocation is converted recursively in
 * the same way.
 */
private fun Any?.toSettingFrom(): SettingFrom {
    if (this is SettingFrom) return this
    val map = this.asMap() ?: return SettingFrom()
    return SettingFrom(
        type = map["type"].asString(),
        storeId = map["storeId"].asLong(),
        userId = map["userId"].asLong(),
        fromShopUserId = map["fromShopUserId"].asLong(),
        storePortrait = map["storePortrait"].asString(),
        storeName = map["storeName"].asString(),
        nickname = map["nickname"].asString(),
        wx = map["wx"].asString(),
        phone = map["phone"].asString(),
        showTip = map["showTip"].asBoolean(),
        bookName = map["bookName"].asString(),
        portraitUrl = map["portraitUrl"].asString(),
        floorPrice = map["floorPrice"].asString(),
        salePrice = map["salePrice"].asString(),
        sbId = map["sbId"].asLong(),
        agencyRemarks = map["agencyRemarks"].asString(),
        storeLocation = map["storeLocation"].toSettingStoreLocation()
    )
}

/**
 * This follows the same pass-through-or-default rule as the other converters.
 */
private fun Any?.toSettingStoreLocation(): SettingStoreLocation {
    if (this is SettingStoreLocation) return this
    val map = this.asMap() ?: return SettingStoreLocation()
    return SettingStoreLocation(
        address = map["address"].asString(),
        province = map["province"].asString(),
        city = map["city"].asString(),
        location = map["location"].toSettingLocationData()
    )
}
