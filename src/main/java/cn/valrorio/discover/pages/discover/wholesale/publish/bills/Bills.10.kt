package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString

// Unknown sort types fall back to "newest receive date first".
private fun List<Bill>.applyLocalSort(sortType: String): List<Bill> = when (sortType) {
    "收车日期从远到近" -> sortedBy { it.getCarDate.dateSortKey() }
    "首次上牌日期从近到远" -> sortedByDescending { it.firstLicenceDate.licenceDateSortKey() }
    "首次上牌日期从远到近" -> sortedBy { it.firstLicenceDate.licenceDateSortKey() }
    "成本价从高到低" -> sortedByDescending { it.allCost.value }
    "成本价从低到高" -> sortedBy { it.allCost.value }
    else -> sortedByDescending { it.getCarDate.dateSortKey() }
}

// Empty dates and "----/--/--" style placeholders sort as an empty key.
private fun String.dateSortKey(): String {
    val trimmed = trim()
    // Slashes become dashes so slash and dash forms of a date compare equally as plain strings.
    val clean = trimmed.replace("/", "-")
    // Empty keys sort first when ascending and last when descending.
    return if (clean.isBlank() || trimmed == "----/--/--" || trimmed == "----/--") "" else clean
}

// Month-only licence dates are padded to the first day of that month.
private fun String.licenceDateSortKey(): String {
    val clean = dateSortKey()
    if (clean.isBlank() || clean == "新车未上牌") return ""
    // A 7-character month key gains "-01" so it compares against full 10-character dates.
    return if (clean.length == 7) "$clean-01" else clean
}

// Picks the car type that occurs most often; ties keep the earlier of private car, truck, motorcycle.
private fun resolveCarType(list: List<Bill>): String {
    // Anything that is not a truck or motorcycle counts as private car, including blank or unknown
    // types.
    val commonCount = list.count { it.carType !in listOf("卡车货车", "摩托车") }
    val truckCount = list.count { it.carType == "卡车货车" }
    val motorcycleCount = list.count { it.carType == "摩托车" }

    return when {
        // Strict comparisons settle ties: 2 motorcycles, 2 trucks and 1 other give "卡车货车".
        motorcycleCount > maxOf(truckCount, commonCount) -> "摩托车"
        truckCount > commonCount -> "卡车货车"
        else -> "私家车"
    }
}

private fun BrandFilterInfo.toBrandText(): String =
    when {
        brand.isNotBlank() && series.isNotBlank() -> "$brand $series"
        brand.isNotBlank() -> brand
        series.isNotBlank() -> series
        else -> "全部"
    }

private fun Map<String, Any?>.toBrandFilterInfo(): BrandFilterInfo =
    BrandFilterInfo(
        get("brand").asString(),
        get("carBrandId").asString(),
        get("series").asString(),
        get("carSeriesId").asString()
    )

/**
 * A string is split on "," or "|" and trimmed; blank entries are dropped in every form.
 */
private fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Array<*> -> mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is String -> split(",", "|").mapNotNull { it.trim().takeIf(String::isNotBlank) }
    else -> asString().takeIf(String::isNotBlank)?.let(::listOf).orEmpty()
}

private fun Any?.toPersonFilterRefs(): List<PersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
    is Array<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
    else -> asMap()?.toPersonFilterRef()?.let(::listOf).orEmpty()
}

private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef? {
    val name = get("name").asString()
    // The "id" value is passed as the fallback when converting "userId".
    val userId = get("userId").asLong(get("id").asLong())
    // An entry is dropped only when it has neither a name nor a positive id.
    return if (name.isBlank() && userId <= 0L) null else PersonFilterRef(name, userId)
}

/**
 * The same image map goes under both "carImg" and "carImage".
 */
private fun Bill.toWholesaleInfoRouteMap(): Map<String, Any?> =
    mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "billType" to billType,
        "carId" to carId,
        "carBrand" to carBrand,
        "carBrandId" to carBrandId,
        "carSystem" to carSystem,
        "carSeriesId" to carSeriesId,
        "carType" to carType,
        "carInfoType" to carInfoType,
        "carVIN" to carVIN,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "energyType" to energyType,
        "batteryLife" to batteryLife,
        "environmentalStandard" to environmentalStandard,
        "truckType" to truckType,
        "truckActuator" to truckActuator,
        "trailerType" to trailerType,
        "suspendType" to suspendType,
        "axlesNumber" to axlesNumber,
        "truckSeating" to truckSeating,
        "zuowei" to zuowei,
        "vehicleMileage" to vehicleMileage,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "carLocation" to carLocation,
        "carVideo" to carVideo,
        "carImg" to carImage.toWholesaleImageMap(),
        "carImage" to carImage.toWholesaleImageMap(),
        "detectionReportId" to detectionReportId,
        "carStar" to carStar,
        "saleStatus" to saleStatus,
        "exitStatus" to exitStatus
    )

private fun ImageList.toWholesaleImageMap(): Map<String, Any?> =
    mapOf(
        "first" to first.ifBlank { list.firstOrNull()?.url.orEmpty() },
        "list" to list.map { it.toWholesaleImageMap() }
    )

private fun ImageItem.toWholesaleImageMap(): Map<String, Any?> =
    mapOf(
        "sortIndex" to sortIndex,
        "type" to type,
        "url" to url,
        "remarks" to remarks
    )
