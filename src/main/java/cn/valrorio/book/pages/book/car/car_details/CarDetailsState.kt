/*
 * Holds the state of a car detail page and turns it into maps for caching, business calls and
 * navigation to insurance, loan, wholesale and citywide pages. The params, hasCar and isNewEnergy
 * values are rebuilt from car and searchCar on every read. Route brand items take ids and names
 * from car fields first, then from an ordered list of raw records, and for names finally from
 * routeBrandSeriesParts. The suspend variants then fill missing ids by name lookup before building
 * the route map.
 */
package cn.valrorio.book.pages.book.car.car_details

data class CarDetailsState(
    val car: CarDetailsCar = CarDetailsCar(),
    val searchCar: CarDetailsSearchCar = CarDetailsSearchCar(),
    val vin: String = "",
    val recognizeData: Map<String, Any?> = emptyMap(),
    val rate: CarRate = CarRate(),
    val forceShow: Boolean = false,
) {
    /**
     * The conditions are checked in order, so params, which rebuilds every group, is only built
     * when the id, the title and the images all fail to show a car.
     */
    val hasCar: Boolean
        get() = car.carId.isNotBlank() ||
            car.displayTitle != "车型详情" ||
            searchCar.images.isNotEmpty() ||
            params.isNotEmpty()

    /**
     * This is not cached, so each read of hasCar, isNewEnergy or params calls buildParamGroups
     * again.
     */
    val params: List<CarParamGroup>
        get() = buildParamGroups(car, searchCar.params)

    /**
     * Only the first parameter across all groups whose name contains "能源" is checked; a value of
     * "插电式混合动力" matches "插电" and gives true, while a missing parameter or null value gives false.
     */
    val isNewEnergy: Boolean
        get() = params.flatMap { it.contents }
            .firstOrNull { it.name.contains("能源") }
            ?.value
            ?.let { value ->
                listOf("新能源", "电动", "纯电", "插电", "增程", "混动").any { value.contains(it) }
            } ?: false

    fun toCacheMap(): Map<String, Any?> = linkedMapOf(
        "car" to car.toRouteMap(),
        "searchCar" to searchCar.raw,
        "recognizeData" to recognizeData,
        "vin" to vin,
        "rate" to mapOf("content" to rate.content, "value" to rate.value)
    )

    /**
     * Same as the cache map, plus the id, system, motor and gearbox written as flat top-level
     * keys.
     */
    fun toBusinessMap(): Map<String, Any?> = linkedMapOf(
        "car" to car.toRouteMap(),
        "searchCar" to searchCar.raw,
        "recognizeData" to recognizeData,
        "vin" to vin,
        "carId" to car.carId,
        "carSystem" to car.carSystem,
        "carMotor" to car.carMotor,
        "carGearbox" to car.carGearbox,
        "rate" to mapOf("content" to rate.content, "value" to rate.value)
    )

    fun toInsuranceRouteMap(): Map<String, Any?> {
        // A blank motor falls back to the parameter looked up under "发动机" and "排量".
        val motor = car.carMotor.ifBlank { paramValue(this, "发动机", "排量") }
        // The price is resolved once and reused for carPrice and zhidaojia at both the nested and
        // top level.
        val price = car.zhidaojia.ifBlank { headerPrice(this) }
        return linkedMapOf(
            "showNav" to true,
            "car" to car.toRouteMap() + linkedMapOf(
                "carSystem" to car.carSystem,
                "carMotor" to motor,
                "carGearbox" to car.carGearbox.ifBlank { paramValue(this, "变速箱") },
                "carPrice" to price,
                "zhidaojia" to price,
                "zuowei" to car.zuowei.ifBlank { paramValue(this, "座位数") },
                "carType" to "私家车"
            ),
            "carMotor" to motor,
            "carPrice" to price
        )
    }

    fun toLoanRouteMap(): Map<String, Any?> {
        val price = car.zhidaojia.ifBlank { headerPrice(this) }
        return linkedMapOf(
            "index" to 0,
            "price" to price,
            "defaultPrice" to price,
            "calculatorEntryId" to "car_details_loan_${System.currentTimeMillis()}"
        )
    }

    fun toWholesaleRouteMap(): Map<String, Any?> = toWholesaleRouteMap(routeBrandItem())

    suspend fun toResolvedWholesaleRouteMap(): Map<String, Any?> =
        toWholesaleRouteMap(resolveRouteBrandItem())

    /**
     * The brand item is repeated under brand, brands and param.brand.
     */
    private fun toWholesaleRouteMap(brandItem: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "brand" to listOf(brandItem),
        "brands" to listOf(brandItem),
        "param" to linkedMapOf(
            "brand" to listOf(brandItem),
            "search" to "",
            "location" to "全国",
            "type" to "车源"
        )
    )

    fun toCitywideRouteMap(): Map<String, Any?> = toCitywideRouteMap(routeBrandItem())

    suspend fun toResolvedCitywideRouteMap(): Map<String, Any?> =
        toCitywideRouteMap(resolveRouteBrandItem())

    /**
     * This can run the name lookups; carSeriesId is preferred over chexiId.
     */
    suspend fun matchCountSeriesId(): String {
        val brandItem = resolveRouteBrandItem()
        return firstText(brandItem["carSeriesId"], brandItem["chexiId"])
    }

    private fun toCitywideRouteMap(brandItem: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "brand" to listOf(brandItem),
        "brands" to listOf(brandItem),
        "param" to linkedMapOf(
            "brand" to listOf(brandItem),
            "search" to "",
            "location" to "全国",
            "type" to "车源"
        )
    )

    /**
     * Each id and name is written under two keys, so readers of either spelling get the same
     * value.
     */
    private fun routeBrandItem(): Map<String, Any?> {
        val fallback = routeBrandSeriesParts(this)
        val carBrandId = firstText(
            car.carBrandId,
            routeRecordText("carBrandId", "pinpaiId", "brandId", "pinPaiId")
        )
        val carSeriesId = firstText(
            car.carSeriesId,
            routeRecordText("carSeriesId", "cheXiId", "chexiId", "seriesId", "cheXiID")
        )
        val brand = firstText(
            car.pinpai,
            routeRecordText("pinpai", "brand", "carBrand", "brandName", "pinPai")
        ).ifBlank { fallback.getOrNull(0).orEmpty() }
        val series = firstText(
            car.chexi,
            routeRecordText("chexi", "cheXi", "series", "carSeries", "seriesName")
        ).ifBlank { fallback.getOrNull(1).orEmpty() }
        return linkedMapOf(
            "carSeriesId" to carSeriesId,
            "carBrandId" to carBrandId,
            "chexiId" to carSeriesId,
            "pinpaiId" to carBrandId,
            "series" to series,
            "brand" to brand,
            "chexi" to series,
            "pinpai" to brand
        )
    }

    /**
     * Records are the outer loop, so an earlier record wins over key order: a brandId in car.raw
     * beats a carBrandId in searchCar.raw.
     */
    private fun routeRecordText(vararg keys: String): String = routeSourceRecords()
        .firstNotNullOfOrNull { record ->
            keys.firstNotNullOfOrNull { key ->
                asText(record[key]).takeIf(String::isNotBlank)
            }
        }
        .orEmpty()

    /**
     * The list order sets lookup precedence, and the nested carSystem records are only added when
     * asRecord returns a record.
     */
    private fun routeSourceRecords(): List<Map<String, Any?>> = buildList {
        add(car.raw)
        add(searchCar.raw)
        add(recognizeData)
        asRecord(recognizeData["info"])?.let(::add)
        asRecord(recognizeData["carSystem"])?.let(::add)
        asRecord(car.raw["carSystem"])?.let(::add)
        asRecord(searchCar.raw["carSystem"])?.let(::add)
    }

    // Looks up missing brand and series ids by their names.
    private suspend fun resolveRouteBrandItem(): Map<String, Any?> {
        val brandItem = routeBrandItem()
        val carBrandId = asText(brandItem["carBrandId"])
        val carSeriesId = asText(brandItem["carSeriesId"])
        val brand = asText(brandItem["brand"])
        val series = asText(brandItem["series"])
        // The && binds tighter than ||, so this returns early when both ids exist or when there is
        // no brand name to look up.
        if (carBrandId.isNotBlank() && carSeriesId.isNotBlank() || brand.isBlank()) {
            return brandItem
        }

        val resolvedBrandId = carBrandId.ifBlank { findBrandIdByName(brand) }
        val resolvedSeriesId = carSeriesId.ifBlank {
            // A series lookup needs a brand id, so it is skipped when neither the item nor the
            // brand lookup gave one.
            if (resolvedBrandId.isBlank() || series.isBlank()) {
                ""
            } else {
                findSeriesIdByName(resolvedBrandId, series)
            }
        }
        if (resolvedBrandId.isBlank() && resolvedSeriesId.isBlank()) {
            return brandItem
        }

        // Only the four id keys are replaced, and ifBlank keeps an existing id when its lookup
        // came back blank.
        return brandItem + linkedMapOf(
            "carBrandId" to resolvedBrandId.ifBlank { carBrandId },
            "pinpaiId" to resolvedBrandId.ifBlank { carBrandId },
            "carSeriesId" to resolvedSeriesId.ifBlank { carSeriesId },
            "chexiId" to resolvedSeriesId.ifBlank { carSeriesId }
        )
    }
}
