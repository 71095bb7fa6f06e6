package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams

/**
 * The defaults describe an empty final page, so every error path stops further paging.
 */
data class ScoreCarsResult(
    val cars: List<ScoreCarItem> = emptyList(),
    val data: ScoreCondition? = null,
    val totalScoreCars: Int = 0,
    val isLastPage: Boolean = true
)

/**
 * raw keeps the whole bill map alongside the parsed car and score.
 */
data class ScoreCarItem(
    val car: ShopCar,
    val score: ScoreTip,
    val raw: Map<String, Any?>
)

data class ScoreTip(
    val reason: String = "",
    val tip: String = "",
    val showTip: Boolean = false
)

data class ScoreCondition(
    val totals: Int = 0,
    val isLastPage: Boolean = true,
    val brand: List<String> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val vehicleMileage: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val carAge: List<String> = emptyList(),
    val carport: List<String> = emptyList()
)

suspend fun requestScoreCars(
    storeId: Long,
    pageIndex: Int,
    params: ShopCarQueryParams,
    logger: Logger
): ScoreCarsResult {
    val userId = userService.runtimeUserId
    /**
     * Without a user or store id, no request is sent and an empty last page comes back.
     */
    if (userId <= 0L || storeId <= 0L) return ScoreCarsResult()
    /**
     * Any failure, including an unexpected response shape that fails the cast, is logged and
     * turned into an empty last page. Callers see it the same as an empty result.
     */
    return try {
        val body = params.toRequestBody(userId = userId, storeId = storeId, page = pageIndex)
        // A blank or whitespace-only search uses the plain list endpoint. Only the search endpoint
        // gets the trimmed "search" key.
        val search = params.search.trim()
        val response = if (search.isNotEmpty()) {
            httpManager.post("stores/search/bills?", body + ("search" to search)) as Map<String, Any?>
        } else {
            httpManager.post("stores/get/bills?", body) as Map<String, Any?>
        }
        if (response.responseCode() == 200) {
            response.mapValue("data")?.toScoreCarsResult(pageIndex) ?: ScoreCarsResult()
        } else {
            ScoreCarsResult()
        }
    } catch (exception: Exception) {
        logger.warn("[ScoreCarsPage] requestScoreCars error", exception.message)
        ScoreCarsResult()
    }
}

private fun ShopCarQueryParams.toRequestBody(userId: Long, storeId: Long, page: Int): Map<String, Any?> {
    // Every request asks for score data, a fixed sale status and pages of 20 items. The last-page
    // fallback in toScoreCarsResult depends on that page size.
    return mapOf(
        "userId" to userId,
        "storeId" to storeId,
        "brand" to brand.map { it.toRouteMap() },
        "gearbox" to gearbox,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "markets" to markets,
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
        "score" to true,
        "saleStatus" to "库存",
        "currentPage" to page,
        "pageSize" to 20,
        "version" to "V2"
    )
}

private fun Map<String, Any?>.toScoreCarsResult(page: Int): ScoreCarsResult {
    // A missing condition or pageInfo map becomes empty, so every lookup below falls back to its
    // default.
    val condition = mapValue("condition").orEmpty()
    val pageInfo = mapValue("pageInfo").orEmpty()
    val cars = listValue("bills").map { it.toScoreCarItem() }
    // Totals comes from the first positive count among condition.totals, the top-level total and
    // pageInfo.total. If none is positive, it is 0.
    val totals = listOf(
        condition["totals"].asInt(),
        this["total"].asInt(),
        pageInfo["total"].asInt()
    ).firstOrNull { it > 0 } ?: 0
    val totalPage = pageInfo["totalPage"].asInt()
    // Used only when the server sends no isLastPage flag.
    val fallbackLastPage = when {
        totalPage > 0 -> page >= totalPage
        // The 20 must match pageSize in the request body. With 45 totals, page 2 gives 40 < 45
        // (more to load) and page 3 gives 60 >= 45 (last page).
        totals > 0 -> page * 20 >= totals
        else -> cars.size < 20
    }
    // The server's isLastPage flag in pageInfo wins, then the one in condition, and the computed
    // fallback is used only when neither is present.
    val isLastPage = pageInfo["isLastPage"].asBoolean(condition["isLastPage"].asBoolean(fallbackLastPage))

    return ScoreCarsResult(
        cars = cars,
        data = ScoreCondition(
            totals = totals,
            isLastPage = isLastPage,
            brand = condition["brand"].asStringList(),
            gearbox = condition["gearbox"].asStringList().normalizeScoreConditionList(
                included = listOf("不限", "手动", "自动"),
                preferDefaults = true
            ),
            vehicleMileage = condition["vehicleMileage"].asStringList().normalizeScoreConditionList(
                included = listOf("不限", "1万公里以内", "1-5万公里", "5-10万公里", "10-20万公里", "20-40万公里", "40万公里以上")
            ),
            priceRate = condition["priceRate"].asStringList().normalizeScoreConditionList(
                included = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上")
            ),
            cartype = condition["cartype"].asStringList().normalizeScoreConditionList(
                included = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车"),
                keepUnlimited = false
            ),
            driveMode = condition["driveMode"].asStringList().normalizeScoreConditionList(
                included = listOf("前驱", "后驱", "四驱"),
                keepUnlimited = false
            ),
            displacement = condition["displacement"].asStringList(),
            fuel = condition["fuel"].asStringList(),
            outColor = condition["outColor"].asStringList(),
            innerColor = condition["innerColor"].asStringList(),
            environmentalStandard = condition["environmentalStandard"].asStringList(),
            zuowei = condition["zuowei"].asStringList(),
            carAge = condition["carAge"].asStringList(),
            carport = condition["carport"].asStringList()
        ),
        totalScoreCars = this["stockCount"].asInt(totals),
        isLastPage = isLastPage
    )
}

private fun Map<String, Any?>.toScoreCarItem(): ScoreCarItem {
    val score = mapValue("score").orEmpty()
    val reason = score["reason"].asString().normalizeScoreTipText()
    val tip = score["tip"].asString().normalizeScoreTipText()
    return ScoreCarItem(
        car = toShopCar(),
        score = ScoreTip(
            reason = reason,
            tip = tip,
            showTip = score["show"].asBoolean(score["showTip"].asBoolean(reason.isNotBlank() || tip.isNotBlank()))
        ),
        raw = this
    )
}

private fun Map<String, Any?>.toShopCar(): ShopCar {
    val configNames = extractConfigNameList()
    return ShopCar(
        sbId = this["sbId"].asInt(this["billId"].asInt()),
        carId = this["carId"].asString(),
        carImg = this["carImg"].toImageList(),
        carVideo = this["carVideo"].asString(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(),
        carSystemEn = this["carSystemEn"].asString(
            this["carSystemEN"].asString(
                this["carSystem_en"].asString(
                    this["carSystemEnglish"].asString(
                        this["englishCarSystem"].asString(
                            this["enCarSystem"].asString()
                        )
                    )
                )
            )
        ),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        zuowei = this["zuowei"].asInt(),
        carLocation = this["carLocation"].asString(),
        shopPrice = this["shopPrice"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        hallShopPrice = this["hallShopPrice"].asString(),
        hallPrice = this["hallPrice"].asString(),
        priceType = this["priceType"].asInt(),
        hallPriceType = this["hallPriceType"].asInt(),
        floorPrice = this["floorPrice"].asString(),
        dyLive = this["dyLive"].asBoolean(),
        ksLive = this["ksLive"].asBoolean(),
        wxLive = this["wxLive"].asBoolean(),
        dyReason = this["dyReason"].asString(),
        ksReason = this["ksReason"].asString(),
        carVIN = this["carVIN"].asString(),
        licenseNumber = this["licenseNumber"].asString(),
        carport = this["carport"].asString(),
        carInfoType = this["carInfoType"].asString(),
        configNames = configNames,
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckSeating = this["truckSeating"].asString(),
        truckActuator = this["truckActuator"].asString(),
        billId = this["billId"].asInt(this["sbId"].asInt()),
        click = this["click"].asBoolean(),
        depositLabel = this["depositLabel"].asString(),
        isNew = this["isNew"].asBoolean(),
        isEarnestMoney = this["isEarnestMoney"].asBoolean(),
        detectionReportId = this["detectionReportId"].asInt()
    )
}
