package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar

// Functions that read loose filter, brand, car and image data from maps and lists into
// typed models. The conversion helpers they call are extension functions declared
// elsewhere in this file:
//   CarsCarParams.normalizeCarsFilterDefaults(), Any?.asImageItemList(),
//   Any?.isBlankImageValue(), Any?.asMap(), Any?.asValueList(), Any?.asStringList(),
//   Any?.asString(defaultValue), Any?.asInt(defaultValue), Any?.asBoolean(defaultValue)
private val neutralCarsFilterValues = setOf("不限", "全部")
/**
 * Sort has its own neutral set, so its default value, like the shared neutral values, always
 * collapses back to that default.
 */
private val neutralCarsSortValues = neutralCarsFilterValues + "最新上架"

private fun Any?.toCarsFilterParams(base: CarsCarParams): CarsCarParams {
    val source = this.asMap()?.unwrapCarsFilterPayload() ?: return base
    return base.copy(
        brand = source.filterBrandOrBase(base.brand),
        cartype = source.filterListOrBase("cartype", base.cartype),
        priceRate = source.filterTextOrBase("priceRate", base.priceRate, "不限"),
        gearbox = source.filterTextOrBase("gearbox", base.gearbox, "全部"),
        outColor = source.filterListOrBase("outColor", base.outColor),
        innerColor = source.filterListOrBase("innerColor", base.innerColor),
        carAge = source.filterTextOrBase("carAge", base.carAge, "全部"),
        environmentalStandard = source.filterListOrBase(
            "environmentalStandard",
            base.environmentalStandard
        ),
        fuel = source.filterListOrBase("fuel", base.fuel),
        vehicleMileage = source.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
        driveMode = source.filterListOrBase("driveMode", base.driveMode),
        zuowei = source.filterListOrBase("zuowei", base.zuowei),
        displacement = source.filterTextOrBase("displacement", base.displacement, "不限"),
        carport = source.filterTextOrBase("carport", base.carport, "全部"),
        sort = source.filterTextOrBase("sort", base.sort, "最新上架", neutralCarsSortValues)
    ).normalizeCarsFilterDefaults()
}

private fun Map<String, Any?>.filterBrandOrBase(base: List<CarsBrandSelection>): List<CarsBrandSelection> {
    return when {
        // "brand" wins over "brandInfo" when both are present. Either one replaces base even if it
        // parses to no selections.
        containsKey("brand") -> parseBrandArray(get("brand"))
        containsKey("brandInfo") -> parseBrandArray(get("brandInfo"))
        else -> base
    }
}

/**
 * Presence of the key, not its value, decides. A present but empty value replaces base instead of
 * keeping it.
 */
private fun Map<String, Any?>.filterListOrBase(key: String, base: List<String>): List<String> {
    return if (containsKey(key)) get(key).asStringList() else base
}

private fun Map<String, Any?>.filterTextOrBase(
    key: String,
    base: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralCarsFilterValues
): String {
    // An absent key keeps base. A present value that is blank or neutral after trimming becomes
    // defaultValue, so " 全部 " and "" both end up as the default.
    if (!containsKey(key)) return base
    val text = get(key).asString().trim()
    return if (text.isBlank() || text in neutralValues) defaultValue else text
}

private fun Map<String, Any?>.unwrapCarsFilterPayload(): Map<String, Any?> {
    // Unwrapping stops at the first map that holds any known filter key, so a wrapper that also
    // carries one of those keys at top level is read as it is.
    if (isCarsFilterPayload()) return this

    // Wrappers are tried in the order params, data, param, and only the first one found is
    // descended into. The recursion never yields null, so a wrapper without filter keys returns
    // the innermost map reached, not this.
    val nested = (get("params").asMap()
        ?: get("data").asMap()
        ?: get("param").asMap())
        ?.unwrapCarsFilterPayload()

    return nested ?: this
}

private fun Map<String, Any?>.isCarsFilterPayload(): Boolean {
    return listOf(
        "brand",
        "brandInfo",
        "cartype",
        "priceRate",
        "gearbox",
        "outColor",
        "innerColor",
        "carAge",
        "environmentalStandard",
        "fuel",
        "driveMode",
        "zuowei",
        "vehicleMileage",
        "displacement",
        "carport",
        "sort"
    ).any { containsKey(it) }
}

private fun parseBrandArray(value: Any?): List<CarsBrandSelection> {
    val list = value.asValueList()
    // A non-empty list is parsed item by item, dropping entries with neither brand nor series.
    // Anything else is tried as a single brand map.
    if (list.isNotEmpty()) {
        return list.mapNotNull { item ->
            parseBrandSelection(item).takeIf { it.brand.isNotBlank() || it.series.isNotBlank() }
        }
    }

    val single = parseBrandSelection(value)
    return if (single.brand.isNotBlank() || single.series.isNotBlank()) listOf(single) else emptyList()
}

private fun parseBrandSelection(value: Any?): CarsBrandSelection {
    // A value that is not a map gives a default selection, which callers filter out by blank brand
    // and series.
    val map = value.asMap() ?: return CarsBrandSelection()
    return CarsBrandSelection(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString()
    )
}

private fun CarsSelectedFilterItem.selectedValueTexts(): List<String> {
    // A scalar value is treated as a one-element list.
    val values = value.asValueList().ifEmpty { listOf(value) }
    return values.mapNotNull { selectedValue ->
        when (type) {
            "车辆品牌" -> {
                val brand = parseBrandSelection(selectedValue)
                // Without a series id only the brand is shown, otherwise "brand series".
                if (brand.carSeriesId.isBlank()) {
                    brand.brand
                } else {
                    "${brand.brand} ${brand.series}"
                }
            }

            else -> selectedValue.asString()
        }.trim().takeIf { it.isNotBlank() }
    }.ifEmpty {
        // If every entry was blank, the raw value's string form is used, so the result is never an
        // empty list.
        listOf(value.asString())
    }
}

/**
 * An sbId of 0 counts as unset and falls back to billId.
 */
private fun ShopCar.adjustCarId(): Int = sbId.takeIf { it != 0 } ?: billId

private fun ShopCar.normalizeCarImage(): ShopCar {
    val imageList = carImg.toImageList()
    val normalizedCover = fillImageUrl(imageList.first)
    val normalizedList = imageList.list.map { item -> item.copy(url = fillImageUrl(item.url)) }
    return copy(carImg = imageList.copy(list = normalizedList, first = normalizedCover))
}

private fun fillImageUrl(url: String): String {
    if (url.isBlank()) return ""
    return if (url.startsWith("http://") || url.startsWith("https://")) url else "https://download.images.example/img/$url"
}

private fun Map<String, Any?>.toShopCar(): ShopCar {
    val raw = this
    // With only "id" present, sbId and billId both resolve to it. billId tries billId, then
    // targetCarId, then id.
    val sbId = raw["sbId"].asInt(raw["id"].asInt())
    val imageValue = raw.firstCarImageValue()
    return ShopCar(
        sbId = sbId,
        carImg = imageValue.toImageList(),
        carVideo = raw["carVideo"].asString(),
        billType = raw["billType"].asString("二手车").ifBlank { "二手车" },
        carType = raw["carType"].asString("私家车").ifBlank { "私家车" },
        truckType = raw["truckType"].asString(),
        carSystem = raw["carSystem"].asString(raw["carSeries"].asString()),
        firstLicenceDate = raw["firstLicenceDate"].asString(),
        vehicleMileage = raw["vehicleMileage"].asString(),
        carMotor = raw["carMotor"].asString(),
        carGearbox = raw["carGearbox"].asString(),
        zuowei = raw["zuowei"].asInt(raw["seats"].asInt()),
        carLocation = raw["carLocation"].asString(raw["location"].asString()),
        shopPrice = raw["shopPrice"].asString(raw["price"].asString()),
        externalBiddingPrice = raw["externalBiddingPrice"].asString(),
        hallShopPrice = raw["hallShopPrice"].asString(),
        hallPrice = raw["hallPrice"].asString(),
        priceType = raw["priceType"].asInt(),
        hallPriceType = raw["hallPriceType"].asInt(),
        floorPrice = raw["floorPrice"].asString(),
        dyLive = raw["dyLive"].asBoolean(),
        ksLive = raw["ksLive"].asBoolean(),
        wxLive = raw["wxLive"].asBoolean(),
        dyReason = raw["dyReason"].asString(),
        ksReason = raw["ksReason"].asString(),
        carVIN = raw["carVIN"].asString(),
        licenseNumber = raw["licenseNumber"].asString(),
        carport = raw["carport"].asString(),
        carInfoType = raw["carInfoType"].asString(),
        trailerType = raw["trailerType"].asString(),
        suspendType = raw["suspendType"].asString(),
        axlesNumber = raw["axlesNumber"].asString(),
        truckSeating = raw["truckSeating"].asString(),
        truckActuator = raw["truckActuator"].asString(),
        billId = raw["billId"].asInt(raw["targetCarId"].asInt(raw["id"].asInt())),
        click = raw["click"].asBoolean(),
        depositLabel = raw["depositLabel"].asString(),
        isNew = raw["isNew"].asBoolean(),
        isEarnestMoney = raw["isEarnestMoney"].asBoolean(),
        detectionReportId = raw["detectionReportId"].asInt(),
        saleStatus = raw["saleStatus"].asString()
    )
}

private fun Map<String, Any?>.firstCarImageValue(): Any? {
    val keys = listOf(
        "carImg", "carImage", "carImages", "carImgList", "imgList",
        "imageList", "images", "imgs", "pics", "photos", "firstImg", "firstImage",
        "cover", "coverUrl", "pic", "carPic", "img", "image", "url"
    )
    // Key order is priority: the first value that is present and not blank as an image wins.
    return keys.firstNotNullOfOrNull { key -> get(key)?.takeIf { !it.isBlankImageValue() } }
}

private fun Any?.toImageList(): ImageList {
    return when (this) {
        is ImageList -> this
        is ImageItem -> ImageList(list = listOf(this), first = url)
        else -> {
            val source = asMap()
            if (source != null) {
                // The lists from all keys are concatenated and de-duplicated by url, keeping the
                // first occurrence.
                val listValue = (source["list"].asImageItemList() +
                    source["items"].asImageItemList() +
                    source["images"].asImageItemList() +
                    source["imgs"].asImageItemList() +
                    source["carImgList"].asImageItemList())
                    .distinctBy { it.url }
                val first = source["first"].asString().ifBlank {
                    source["firstImg"].asString().ifBlank {
                        source["cover"].asString().ifBlank {
                            source["pic"].asString().ifBlank {
                                source["img"].asString().ifBlank {
                                    source["image"].asString().ifBlank {
                                        source["url"].asString()
                                    }
                                }
                            }
                        }
                    }
                }
                // With no explicit cover key, the first list item's url becomes the cover, or ""
                // when the list is empty.
                ImageList(list = listValue, first = first.ifBlank { listValue.firstOrNull()?.url.orEmpty() })
            } else {
                val url = asString().trim()
                // A plain string is one URL. Text starting with "[" or "{" is instead handed to
                // asValueList as a serialized list or object.
                if (url.isNotBlank() && !url.startsWith("[") && !url.startsWith("{")) {
                    ImageList(list = listOf(ImageItem(url = url)), first = url)
                } else {
                    // Entries may be strings or maps. Blank entries are dropped before indexing,
                    // so indexes run 0, 1, 2… without gaps.
                    val urls = asValueList().mapNotNull { value ->
                        value.asString().trim().takeIf { it.isNotBlank() }
                            ?: value.asMap()?.let { map ->
                                map["url"].asString().ifBlank {
                                    map["src"].asString().ifBlank {
                                        map["path"].asString().ifBlank {
                                            map["image"].asString().ifBlank {
                                                map["img"].asString()
                                            }
                                        }
                                    }
                                }.takeIf { it.isNotBlank() }
                            }
                    }
                    ImageList(
                        list = urls.mapIndexed { index, itemUrl -> ImageItem(index = index, url = itemUrl) },
                        first = urls.firstOrNull().orEmpty()
                    )
                }
            }
        }
    }
}
