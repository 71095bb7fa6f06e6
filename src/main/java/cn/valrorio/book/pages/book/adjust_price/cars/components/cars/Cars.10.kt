package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

const val ADJUST_CAR_PAGE_SIZE = 20

private val logger = Logger("AdjustPriceCars")

/**
 * Returns true only after onSuccess has run. A missing shop, a code other than 200 or an exception
 * gives false.
 */
private suspend fun getCars(
    loadType: CarsLoadType,
    currentShop: Shop?,
    currentStatus: String,
    currentParam: CarsCarParams,
    ids: List<Any>,
    pageIndexByLoadedCount: Int,
    onSuccess: (CarsCarParams, CarsResponseData) -> Unit,
): Boolean {
    val shop = currentShop ?: return false
    val params = when (loadType) {
        CarsLoadType.Refresh -> currentParam.copy(pageIndex = 1)
        CarsLoadType.Load -> currentParam.copy(pageIndex = nextCarsPageIndex(pageIndexByLoadedCount))
        // A Reload after a search drops the search and every filter. Without a search it keeps the
        // current filters and restarts at page 1.
        CarsLoadType.Reload -> if (currentParam.search.trim().isNotEmpty()) {
            createDefaultParams("").copy(pageIndex = 1)
        } else {
            currentParam.copy(pageIndex = 1)
        }
    }
    val requestMap = params.toRequestMap(userService.user.userId, shop.storeId, currentStatus, ids)
    return try {
        val res = httpManager.post(
            "stores/get/bills?",
            requestMap,
        ) as Map<String, Any>
        if (res.responseCode() != 200) return false
        onSuccess(params, res["data"].toCarsResponseData(params.pageIndex))
        true
    } catch (e: Exception) {
        logger.error("[AdjustPriceCars] getCars error", e.message ?: "")
        false
    }
}

private suspend fun searchCars(
    loadType: CarsLoadType,
    currentShop: Shop?,
    currentStatus: String,
    currentParam: CarsCarParams,
    ids: List<Any>,
    pageIndexByLoadedCount: Int,
    onSuccess: (CarsCarParams, CarsResponseData) -> Unit,
): Boolean {
    val shop = currentShop ?: return false
    val search = currentParam.search
    val params = when (loadType) {
        CarsLoadType.Refresh -> currentParam.copy(pageIndex = 1)
        CarsLoadType.Load -> currentParam.copy(pageIndex = nextCarsPageIndex(pageIndexByLoadedCount))
        // Here Reload keeps the search text but resets every other parameter to the defaults.
        CarsLoadType.Reload -> createDefaultParams(search).copy(pageIndex = 1)
    }
    val requestMap = mapOf(
        "userId" to userService.user.userId,
        "storeId" to shop.storeId,
        "search" to params.search,
        "saleStatus" to currentStatus,
        "ids" to ids.toRequestIds(),
        "currentPage" to params.pageIndex,
        "pageSize" to ADJUST_CAR_PAGE_SIZE,
        "version" to "V2",
    )
    return try {
        val res = httpManager.post(
            "stores/search/bills?",
            requestMap,
        ) as Map<String, Any>
        if (res.responseCode() != 200) return false
        onSuccess(params, res["data"].toCarsResponseData(params.pageIndex))
        true
    } catch (e: Exception) {
        logger.error("[AdjustPriceCars] searchCars error", e.message ?: "")
        false
    }
}

private fun updateCars(
    loadType: CarsLoadType,
    data: CarsResponseData,
    currentRows: List<ShopCar>,
    currentCondition: CarsCarCondition,
    selectedIds: List<Int>,
): UpdateCarsResult {
    val incoming = data.bills.map {
        // Rows are marked checked from selectedIds, so selections survive a refresh or a reload.
        it.normalizeCarImage().copy(checked = selectedIds.contains(it.adjustCarId()))
    }
    val rows = if (loadType == CarsLoadType.Load) {
        val merged = currentRows.toMutableList()
        incoming.forEach { item ->
            val index = merged.indexOfFirst { it.adjustCarId() == item.adjustCarId() && item.adjustCarId() != 0 }
            if (index >= 0) merged[index] = item else merged.add(item)
        }
        merged
    } else {
        incoming
    }
    // The server's condition wins. Without one, a Load keeps the current condition, while Refresh
    // and Reload reset it. isLastPage is always taken from this response.
    val baseCondition = (data.condition ?: if (loadType == CarsLoadType.Load) {
        currentCondition
    } else {
        createDefaultCondition()
    }).copy(isLastPage = data.isLastPage)
    return UpdateCarsResult(rows = rows, condition = baseCondition)
}

private fun nextCarsPageIndex(loadedCount: Int): Int {
    val normalizedLoadedCount = loadedCount.coerceAtLeast(0)
    // Rounds up, so a partly filled last page counts as loaded. With 20 rows the next page is 2,
    // with 21 it is 3, and with 0 (or a negative count) it is 1.
    val pagesLoaded = (normalizedLoadedCount + ADJUST_CAR_PAGE_SIZE - 1) / ADJUST_CAR_PAGE_SIZE
    return pagesLoaded + 1
}

private fun CarsCarParams.toRequestMap(
    userId: Long,
    storeId: Int,
    saleStatus: String,
    ids: List<Any> = emptyList(),
): Map<String, Any?> = mapOf(
    "userId" to userId,
    "storeId" to storeId,
    "brand" to brand.map { it.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "displacement" to displacement,
    "cartype" to cartype,
    "carport" to carport,
    "sort" to sort,
    "saleStatus" to saleStatus,
    "ids" to ids.toRequestIds(),
    "currentPage" to pageIndex,
    "pageSize" to ADJUST_CAR_PAGE_SIZE,
    "version" to "V2",
)

private fun Any?.toCarsResponseData(pageIndex: Int): CarsResponseData {
    val map = asMap() ?: return CarsResponseData()
    val bills = map["bills"].asMapList().map { it.toShopCar() }
    val condition = map["condition"].asMap()
    val pageInfo = map["pageInfo"].asMap().orEmpty()
    // The count may arrive under any of these keys. The first positive value is used, and 0 means
    // none was given.
    val totalPages = listOf(
        pageInfo["totalPage"].asInt(),
        pageInfo["totalPages"].asInt(),
        condition?.get("totalPages").asInt(),
        condition?.get("totalPage").asInt(),
    ).firstOrNull { it > 0 } ?: 0
    val total = listOf(
        pageInfo["total"].asInt(),
        map["total"].asInt(),
        condition?.get("totals").asInt(),
        condition?.get("total").asInt(),
    ).firstOrNull { it > 0 } ?: 0
    // A flag from the server, under any of these keys, overrides the computed value below.
    val backendLastPage =
        pageInfo["isLastPage"].asBooleanOrNull()
            ?: pageInfo["lastPage"].asBooleanOrNull()
            ?: condition?.get("isLastPage").asBooleanOrNull()
            ?: condition?.get("lastPage").asBooleanOrNull()
    // Without a flag from the server, judge by page count, then by total, then by a short page.
    val computedLastPage = when {
        totalPages > 0 -> pageIndex >= totalPages
        // For example, page 3 with a total of 60 gives 3 * 20 = 60, so this is the last page.
        total > 0 -> pageIndex * ADJUST_CAR_PAGE_SIZE >= total
        else -> bills.size < ADJUST_CAR_PAGE_SIZE
    }
    val isLastPage = backendLastPage ?: computedLastPage
    return CarsResponseData(
        bills = bills,
        condition = condition?.let {
            // Without a positive page count, the condition's own totalPages is used, with 1 as its
            // default.
            val resolvedTotalPages = if (totalPages > 0) totalPages else it["totalPages"].asInt(1)
            it.toCarsCondition().copy(
                totalPages = resolvedTotalPages,
                isLastPage = isLastPage,
            )
        },
        isLastPage = isLastPage,
    )
}

/**
 * Missing or unreadable fields fall back to the default condition's values.
 */
private fun Map<String, Any?>.toCarsCondition(): CarsCarCondition {
    val defaults = createDefaultCondition()
    return CarsCarCondition(
        totalPages = this["totalPages"].asInt(defaults.totalPages),
        brand = this["brand"].asValueList(),
        gearbox = this["gearbox"].asStringList(defaults.gearbox),
        vehicleMileage = this["vehicleMileage"].asStringList(defaults.vehicleMileage),
        priceRate = this["priceRate"].asStringList(defaults.priceRate),
        cartype = this["cartype"].asStringList(defaults.cartype),
        driveMode = this["driveMode"].asStringList(defaults.driveMode),
        displacement = this["displacement"].asStringList(defaults.displacement),
        fuel = this["fuel"].asStringList(defaults.fuel),
        carport = this["carport"].asCarportList(defaults.carport),
        isLastPage = this["isLastPage"].asBoolean(defaults.isLastPage),
    )
}
