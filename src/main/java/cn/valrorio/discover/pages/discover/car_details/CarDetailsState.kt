/*
 * Holds the car details screen's state and turns it into flat maps: a cache map, a business map,
 * and route maps for the insurance, wholesale and citywide pages. The params getter rebuilds the
 * parameter groups from the car and the remote search params on every read, so hasCar and
 * isNewEnergy rebuild them too. routeBrandItem gathers brand and series ids and names, first from
 * the car fields and then from the records listed in routeSourceRecords. The suspend variants pass
 * that item through resolveRouteBrandItem, which fills in missing ids by name lookup.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarDetailsState(
    val car: CarDetailsCar = CarDetailsCar(),
    val searchCar: CarDetailsSearchCar = CarDetailsSearchCar(),
    val vin: String = "",
    val recognizeData: Map<String, Any?> = emptyMap(),
    val rate: CarRate = CarRate(),
    val forceShow: Boolean = false
) {
    /**
     * True when any of four signals holds: a non-blank car id, a title other than the fixed title
     * string, search images, or at least one parameter group. The last check builds the parameter
     * groups.
     */
    val hasCar: Boolean
        get() = car.carId.isNotBlank() || car.displayTitle != "车型详情" || searchCar.images.isNotEmpty() || params.isNotEmpty()

    val params: List<CarParamGroup>
        get() = buildParamGroups(car = car, remoteParams = searchCar.params)

    /**
     * Takes the first parameter, across all groups in order, whose name contains the energy
     * keyword. Its value counts as new energy if it contains any of the six listed words; a
     * missing parameter or a null value gives false.
     */
    val isNewEnergy: Boolean
        get() = params.flatMap { it.contents }
            .firstOrNull { it.name.contains("能源") }
            ?.value
            ?.let { value -> listOf("新能源", "电动", "纯电", "插电", "增程", "混动").any { value.contains(it) } }
            ?: false

    /**
     * Unlike toBusinessMap, this map has no separate carId, carSystem, carMotor or carGearbox
     * keys; rate is reduced to its content and value.
     */
    fun toCacheMap(): Map<String, Any?> = linkedMapOf(
        "car" to car.toRouteMap(),
        "searchCar" to searchCar.raw,
        "recognizeData" to recognizeData,
        "vin" to vin,
        "rate" to mapOf("content" to rate.content, "value" to rate.value)
    )

    fun toBusinessMap(): JsonMap = linkedMapOf(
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

    fun toInsuranceRouteMap(): JsonMap {
        // When a car field is blank, the value is read from the parameter groups through
        // paramValue instead.
        val carMotor = car.carMotor.ifBlank { paramValue("发动机", "排量") }
        val carPrice = car.zhidaojia.ifBlank { headerPrice() }
        // In the map sum, keys from the right-hand map replace same-named keys from
        // car.toRouteMap(). The same price is stored under both carPrice and zhidaojia, and
        // carType is always one fixed string.
        val carInfo = car.toRouteMap() + linkedMapOf(
            "carSystem" to car.carSystem,
            "carMotor" to carMotor,
            "carGearbox" to car.carGearbox.ifBlank { paramValue("变速箱") },
            "carPrice" to carPrice,
            "zhidaojia" to carPrice,
            "zuowei" to car.zuowei.ifBlank { paramValue("座位数") },
            "carType" to "私家车"
        )
        return linkedMapOf(
            "showNav" to true,
            "car" to carInfo,
            "carMotor" to carMotor,
            "carPrice" to carPrice
        )
    }

    fun toWholesaleRouteMap(): JsonMap {
        val fallbackBrand = routeBrandItem()
        return wholesaleRouteMap(fallbackBrand)
    }

    /**
     * Builds the same shape as toWholesaleRouteMap, but the brand item may carry ids found by name
     * lookup, so this function suspends.
     */
    suspend fun toResolvedWholesaleRouteMap(): JsonMap {
        val fallbackBrand = resolveRouteBrandItem()
        return wholesaleRouteMap(fallbackBrand)
    }

    /**
     * The item writes the series id under both keys with the same value, so either key gives that
     * id.
     */
    suspend fun matchCountSeriesId(): String {
        val item = resolveRouteBrandItem()
        return firstText(item["carSeriesId"], item["chexiId"])
    }

    fun toCitywideRouteMap(): JsonMap {
        val fallbackBrand = routeBrandItem()
        return citywideRouteMap(fallbackBrand)
    }

    suspend fun toResolvedCitywideRouteMap(): JsonMap {
        val fallbackBrand = resolveRouteBrandItem()
        return citywideRouteMap(fallbackBrand)
    }

    /**
     * The one-item brand list is reused under brand, brands and the param map; search is empty,
     * and location and type are fixed strings.
     */
    private fun wholesaleRouteMap(fallbackBrand: Map<String, Any?>): JsonMap {
        val brandData = listOf(fallbackBrand)
        val parseParam = linkedMapOf(
            "brand" to brandData,
            "search" to "",
            "location" to "全国",
            "type" to "车源"
        )
        return linkedMapOf(
            "brand" to brandData,
            "brands" to brandData,
            "param" to parseParam
        )
    }

    private fun citywideRouteMap(fallbackBrand: Map<String, Any?>): JsonMap {
        val brandData = listOf(fallbackBrand)
        val parseParam = linkedMapOf(
            "brand" to brandData,
            "search" to "",
            "location" to "全国",
            "type" to "车源"
        )
        return linkedMapOf(
            "brand" to brandData,
            "brands" to brandData,
            "param" to parseParam
        )
    }

    /**
     * Each id and name combines the car field with a lookup in the records through firstText, and
     * the lookup runs even when the car field is set. A name that is still blank falls back to
     * index 0 or 1 of routeBrandSeriesParts, and getOrNull gives empty text if that list is
     * shorter. Every value is written under two key names.
     */
    private fun routeBrandItem(): Map<String, Any?> {
        val fallbackBrand = routeBrandSeriesParts()
        val carBrandId = firstText(car.carBrandId, routeRecordText("carBrandId", "pinpaiId", "brandId", "pinPaiId"))
        val carSeriesId = firstText(car.carSeriesId, routeRecordText("carSeriesId", "cheXiId", "chexiId", "seriesId", "cheXiID"))
        val brand = firstText(car.pinpai, routeRecordText("pinpai", "brand", "carBrand", "brandName", "pinPai")).ifBlank { fallbackBrand.getOrNull(0).orEmpty() }
        val series = firstText(car.chexi, routeRecordText("chexi", "cheXi", "series", "carSeries", "seriesName")).ifBlank { fallbackBrand.getOrNull(1).orEmpty() }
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
     * Records are the outer loop, so every key is tried on one record before the next record. For
     * example, a non-blank car.raw["brandId"] wins over searchCar.raw["carBrandId"]. Returns empty
     * text when nothing matches.
     */
    private fun routeRecordText(vararg keys: String): String {
        val sources = routeSourceRecords()
        for (source in sources) {
            for (key in keys) {
                val value = asText(source[key])
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    /**
     * The list order sets the priority for routeRecordText. A nested record is added only when
     * asRecord returns non-null, so the list has three to seven entries.
     */
    private fun routeSourceRecords(): List<Map<String, Any?>> {
        return buildList {
            add(car.raw)
            add(searchCar.raw)
            add(recognizeData)
            asRecord(recognizeData["info"])?.let(::add)
            asRecord(recognizeData["carSystem"])?.let(::add)
            asRecord(car.raw["carSystem"])?.let(::add)
            asRecord(searchCar.raw["carSystem"])?.let(::add)
        }
    }

    // Looks up missing brand and series ids by their names.
    private suspend fun resolveRouteBrandItem(): Map<String, Any?> {
        // Returns the item unchanged when both ids are already set, or when there is no brand name
        // to look up.
        val fallback = routeBrandItem()
        val carBrandId = asText(fallback["carBrandId"])
        val carSeriesId = asText(fallback["carSeriesId"])
        val brand = asText(fallback["brand"])
        val series = asText(fallback["series"])
        if (carBrandId.isNotBlank() && carSeriesId.isNotBlank()) return fallback
        if (brand.isBlank()) return fallback

        val resolvedBrandId = carBrandId.ifBlank { findBrandIdByName(brand) }
        // A series lookup needs both a brand id and a series name. For example, brand id "12" with
        // a blank series id and a series name calls findSeriesIdByName("12", series); with no
        // brand id, the series id stays blank.
        val resolvedSeriesId = carSeriesId.ifBlank {
            if (resolvedBrandId.isNotBlank() && series.isNotBlank()) {
                findSeriesIdByName(resolvedBrandId, series)
            } else {
                ""
            }
        }
        if (resolvedBrandId.isBlank() && resolvedSeriesId.isBlank()) return fallback
        // The sum replaces only the four id keys. If a lookup returns blank, the earlier id is
        // kept.
        return fallback + linkedMapOf(
            "carBrandId" to resolvedBrandId.ifBlank { carBrandId },
            "pinpaiId" to resolvedBrandId.ifBlank { carBrandId },
            "carSeriesId" to resolvedSeriesId.ifBlank { carSeriesId },
            "chexiId" to resolvedSeriesId.ifBlank { carSeriesId }
        )
    }
}
