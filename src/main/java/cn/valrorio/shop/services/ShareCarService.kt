/*
 * Turns a shop car record into the display data that share posters, price tags and share videos
 * are filled from, and builds the preview items for each of those three views.
 * `ShopCar.toShareCarSourceCar` copies the record into a `ShareCarSourceCar`. `initPriceData` then
 * settles the two price strings and writes them back into that car, and `initCarExtraPriceData`
 * adds looked-up prices from `carService`. After that, `get` assembles `ShareCarMappedData` from
 * `getCar`, `getImgList`, `getConfigs` and `getShop`. `getCar` reads `oldPrice` and
 * `oldHallPrice`, which only `initPriceData` sets here, so that call has to come first. The
 * `build*Items` functions map template lists and source image URLs to preview items, and the
 * `resolve*SelectedIndex` functions keep a selected position valid after a rebuild.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.pages.shop.share.car.videos.getVideoPresetTemplates
import java.util.Locale
import cn.valrorio.common.services.carService
import cn.valrorio.shop.pages.shop.share.car.posters.posterPresetTemplates
import cn.valrorio.shop.pages.shop.share.car.posters.pricetagPresetTemplates
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Created once when this file's top-level properties are initialised, and it is the same object
 * that `getInstance` returns to every other caller.
 */
internal val shareCarService = ShareCarService.getInstance()

private const val DEFAULT_STORE_PORTRAIT = "https://download.carshop.example/app/store-portrait.png"

private const val DEFAULT_USER_PORTRAIT = "https://www.carshop.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

private const val DEFAULT_ALPHA_IMAGE = "/static/icon/alpha.png"

private val fallbackPosterTemplates: List<PosterPresetTemplate> = listOf(
    PosterPresetTemplate(
        templateType = "库存图",
        templateIndex = 0,
        designWidth = 750,
        designHeight = 1334,
        showShoufu = true,
        showImg = true
    ),
    PosterPresetTemplate(
        templateType = "已售图",
        templateIndex = 1,
        designWidth = 750,
        designHeight = 1334,
        showShoufu = false,
        showImg = true
    )
)

private val fallbackPricetagTemplates: List<PosterPresetTemplate> = listOf(
    PosterPresetTemplate(
        templateType = "价签",
        templateIndex = 0,
        designWidth = 750,
        designHeight = 1060,
        showShoufu = true,
        showImg = true,
        showConfig = true,
        showCustomText = true
    )
)

/**
 * Read once at initialisation, so every `buildVideoItems` call maps this same list; templates
 * added to the source later are not seen until the process restarts.
 */
val fallbackVideoTemplates: List<PosterPresetTemplate> = getVideoPresetTemplates()

private const val PREVIEW_STYLE_SUFFIX = "?x-oss-process=style/preview-mid2"

fun createDefaultShareCarMappedData(): ShareCarMappedData = ShareCarMappedData()

/**
 * `saleStatus` defaults to an empty string, which makes `ShareCarService.get` pick `qrcode1`; only
 * "已售" picks `qrcode2`.
 */
fun ShopCar.toShareCarSourceCar(saleStatus: String = ""): ShareCarSourceCar {
    // `carImg` is kept only when it is an `ImageList`; any other value becomes null, and
    // `getSourceImages` then yields no images.
    val imageList = if (carImg is ImageList) carImg else null
    val motor = carMotor
    val gearbox = carGearbox
    // Fall back to "motor/gearbox" built from the non-blank parts
    val motorGearbox = this.motorGearbox.trim()
        .ifBlank {
            // With a blank `motorGearbox`, `carMotor` "2.0T" and `carGearbox` "AT` give "2.0T/AT";
            // with `carGearbox` blank the result is just "2.0T", and with both blank it is empty.
            listOf(carMotor, carGearbox)
                .filter { it.isNotBlank() }
                .joinToString("/")
        }
    // Motor and gearbox are each written to two fields, and `vehicleMileage` fills both mileage
    // fields, because `getCar` reads either name through `firstNonEmpty`. `configList` is also
    // wrapped into `config`, which gives `getSourceConfigNames` two sources holding the same
    // names.
    return ShareCarSourceCar(
        carImg = imageList,
        sbId = sbId.toLong(),
        carId = carId,
        carType = carType,
        saleStatus = saleStatus,
        carSystem = carSystem,
        carSystemEn = carSystemEn,
        shopPrice = shopPrice,
        externalBiddingPrice = externalBiddingPrice,
        hallShopPrice = hallShopPrice,
        hallPrice = hallPrice,
        showDownPayment = showDownPayment,
        firstPay = firstPay,
        firstLicenceDate = firstLicenceDate,
        mileage = vehicleMileage,
        vehicleMileage = vehicleMileage,
        carMotor = motor,
        fadongji = motor,
        carGearbox = gearbox,
        biansuxiang = gearbox,
        motorGearbox = motorGearbox,
        carVIN = carVIN,
        zuowei = zuowei,
        location = carLocation,
        config = ShareCarSourceCarConfig(configList),
        configList = configList
    )
}

/**
 * The JVM name is changed because the `shareCarService` property already compiles to a
 * `getShareCarService()` getter; without it the two would clash on the JVM. Both return the same
 * singleton.
 */
@JvmName("getShareCarServiceCall")
fun getShareCarService(): ShareCarService = shareCarService

/**
 * `Locale.US` keeps the decimal separator a dot whatever the device locale is, so 5.0 becomes
 * "5.00" and 12.3 becomes "12.30".
 */
private fun Double.fixed2(): String = String.format(Locale.US, "%.2f", this)
/**
 * The extension above also compiles to a static method taking one double, so this overload needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("fixed2Of")
private fun fixed2(value: Double): String = value.fixed2()

/**
 * The constructor is private, so the only instance comes from `getInstance`. The class keeps no
 * mutable state of its own; all its methods work on their arguments.
 */
class ShareCarService private constructor() {
    companion object {
        @Volatile
        private var instance: ShareCarService? = null
        fun getInstance(): ShareCarService = instance ?: synchronized(this) {
            instance ?: ShareCarService().also { instance = it }
        }
    }

    // A price of -1 is never used as a display price.
    fun initPriceData(car: ShareCarSourceCar): ShareCarInitPriceDataResult {
        // `normalizeText` turns null or non-text values into "", and a sentinel of "-1" becomes
        // the literal "XX". Example: `externalBiddingPrice` "-1" with empty shop prices leaves
        // `externalPrice` as "XX".
        var externalPrice = normalizeText(car.externalBiddingPrice)
        if (externalPrice == "-1") externalPrice = "XX"

        var hallPrice = normalizeText(car.hallPrice)
        if (hallPrice == "-1") hallPrice = "XX"

        val shopPrice = normalizeText(car.shopPrice)
        // A non-empty `shopPrice` overrides the external price even when that price was "-1"; for
        // example `shopPrice` "9.8" replaces "XX" with "9.8". `hallShopPrice` does the same for
        // the hall price.
        if (shopPrice.isNotEmpty()) externalPrice = shopPrice

        val hallShopPrice = normalizeText(car.hallShopPrice)
        if (hallShopPrice.isNotEmpty()) hallPrice = hallShopPrice

        // Order matters here: the external price is copied from the hall price first, then the
        // hall price from the possibly copied external one. If both are empty they both stay "",
        // and `getCar` then treats the car as having no price.
        if (externalPrice.isEmpty()) externalPrice = hallPrice
        if (hallPrice.isEmpty()) hallPrice = externalPrice

        // The passed car is changed in place, and the current prices are also stored as
        // `oldPrice`/`oldHallPrice`; `getCar` later reads all four of these fields.
        car.externalBiddingPrice = externalPrice
        car.hallPrice = hallPrice
        car.oldPrice = externalPrice
        car.oldHallPrice = hallPrice

        return ShareCarInitPriceDataResult(
            externalBiddingPrice = externalPrice,
            hallPrice = hallPrice,
            oldPrice = externalPrice,
            oldHallPrice = hallPrice
        )
    }

    // Fills new car price, car tax and guide price; each lookup failure is ignored independently.
    suspend fun initCarExtraPriceData(car: ShareCarSourceCar) {
        // Both identifiers are needed for the lookups; if either is empty, the method returns
        // before making any request and leaves the car's price fields as they were.
        val carId = normalizeText(car.carId)
        val carType = normalizeText(car.carType)
        if (carId.isEmpty() || carType.isEmpty()) return

        // The date is converted once, and it is used only by the tax lookup; for example "2019年5月"
        // becomes "2019-5".
        val effectiveFirstLicence = formatFirstLicenceDateForTax(normalizeText(car.firstLicenceDate))

        // Each lookup has its own `runCatching`, so one that throws leaves its own field unchanged
        // and the later lookups still run. A result such as 15.6 is stored as "15.60".
        runCatching {
            car.newCarPrice = fixed2(carService.getNewCarPrice(carId, carType))
        }

        runCatching {
            car.carTax = fixed2(carService.getCarTax(carId, carType, effectiveFirstLicence))
        }

        runCatching {
            car.zhidaojia = fixed2(carService.getZhidaojia(carId, carType))
        }
    }

    fun get(params: ShareCarGetParams): ShareCarMappedData {
        // The QR source depends only on whether `saleStatus` is exactly "已售". The size of 160 is
        // the same number the custom video template uses for its QR image width in rpx.
        val qrSrc = normalizeText(if (normalizeText(params.car.saleStatus) == "已售") params.qrcode.qrcode2 else params.qrcode.qrcode1)
        return ShareCarMappedData(
            car = getCar(params.car, params.hall),
            imgList = getImgList(params.car, params.imgList),
            qr = ShareCarMappedQr(url = qrSrc, size = 160),
            configs = getConfigs(params.car, params.configList),
            shop = getShop(params.shop)
        )
    }

    // Builds every text the templates show for one car. The work has four parts: splitting
    // `carSystem` into model parts, picking `defaultPrice` for the hall or external view, choosing
    // the new-car comparison line, and deriving the first-pay and price variants.
    fun getCar(car: ShareCarSourceCar, hall: Boolean): ShareCarMappedCar {
        val carSystem = normalizeText(car.carSystem).trim()
        val carSystemList = if (carSystem.isNotEmpty()) carSystem.split(" ") else emptyList()
        var model1 = ""
        var model2 = ""
        var modelYear = ""
        var splitIndex = 0

        if (carSystemList.isNotEmpty()) {
            // The model is split at the first token containing "款". Example: "Brand Series 2021款
            // Trim" splits at index 2, so `model1` is "Brand Series " and `model2` is "2021款 Trim
            // ". With no such token, the index becomes 0, `model1` is empty and `model2` holds the
            // whole text.
            splitIndex = carSystemList.indexOfFirst { it.contains("款") }
            if (splitIndex < 0) splitIndex = 0
            // `modelYear` is set only from a token that contains "款" and is exactly five
            // characters long, such as "2021款"; a trailing space is added for concatenation.
            carSystemList.firstOrNull { it.contains("款") && it.length == 5 }?.let { modelYear = "$it " }
            model2 = carSystemList.drop(splitIndex).joinToString(" ", postfix = if (splitIndex >= carSystemList.size) "" else " ")
            model1 = carSystemList.take(splitIndex).joinToString(" ", postfix = if (splitIndex > 0) " " else "")
        }

        val hallPriceText = normalizeText(car.hallPrice)
        val externalPriceText = normalizeText(car.externalBiddingPrice)
        // The hall view prefers the hall price and the other view prefers the external price, each
        // falling back to the other. The value can be "XX" when `initPriceData` saw "-1".
        val defaultPrice = if (hall) {
            hallPriceText.ifBlank { externalPriceText }
        } else {
            externalPriceText.ifBlank { hallPriceText }
        }

        val carPrice = computeCarPrice(car, defaultPrice)

        val zhidaojiaPrice = computeZhidaojia(car, defaultPrice)
        val zhidaojiaShow = zhidaojiaPrice.show

        val newEnergyPrice = computeNewEnergy(car, defaultPrice)

        // Once `computeNewPrice` shows, it decides `price1` and `price2` alone. Otherwise the
        // car-price line is the base, a shown `zhidaojia` line replaces it, and a shown new-energy
        // line replaces that. A later line that has no `show2` keeps the earlier `price2`.
        val newPrice = computeNewPrice(car, defaultPrice)
        var price1: String
        var price2: String
        if (newPrice.show) {
            price1 = "新车价:${newPrice.price1}"
            price2 = if (newPrice.show2) newPrice.price2 else ""
        } else {
            if (carPrice.show) {
                price1 = "新车含税价:${carPrice.price1}万"
                price2 = if (carPrice.show2) carPrice.price2 else ""
            } else {
                price1 = ""
                price2 = ""
            }
            if (zhidaojiaShow) {
                price1 = "新车指导价:${zhidaojiaPrice.price1}万"
                if (zhidaojiaPrice.show2) price2 = zhidaojiaPrice.price2
            }
            if (newEnergyPrice.show) {
                price1 = "新车价:${newEnergyPrice.price1}万"
                if (newEnergyPrice.show2) price2 = newEnergyPrice.price2
            }
        }

        // A first-pay figure is shown only when there is some price, `firstPay` is non-empty and
        // `showDownPayment` reads as true. The monthly figure below follows the same rule with its
        // own flag.
        val firstPayRaw = if (defaultPrice.isNotEmpty() && normalizeText(car.firstPay).isNotEmpty() && parseBooleanLike(car.showDownPayment)) {
            normalizeText(car.firstPay)
        } else {
            ""
        }

        val monthMoneyRaw = if (defaultPrice.isNotEmpty() && normalizeText(car.monthMoney).isNotEmpty() && parseBooleanLike(car.showMonthlyInstallment)) {
            normalizeText(car.monthMoney)
        } else {
            ""
        }

        val shoufu = if (firstPayRaw.isNotEmpty()) {
            // Any text that parses to zero, such as "0" or "0.00", gives "零首付购车"; other values are
            // inserted as written, so "3" gives "首付3万左右".
            if (firstPayRaw.toDoubleOrNull() == 0.0) {
                "零首付购车"
            } else {
                "首付${firstPayRaw}万左右"
            }
        } else {
            ""
        }

        val monthly = if (monthMoneyRaw.isNotEmpty()) "月供${monthMoneyRaw}元左右" else ""
        // Only "" and "-1" count as having no price; any other text, "XX" included, counts as a
        // price.
        val hasPrice = defaultPrice != "-1" && defaultPrice.isNotEmpty()
        val priceFirstPay = parseBooleanLike(car.shoufu)

        // Example: `defaultPrice` "12.8" with `shoufu` true and `firstPayRaw` "3" gives "首付 3万".
        // If `firstPayRaw` is empty, it falls back to "12.8万".
        val priceText = if (!hasPrice) {
            ""
        } else if (priceFirstPay && firstPayRaw.isNotEmpty()) {
            "首付 ${firstPayRaw}万"
        } else {
            "${defaultPrice}万"
        }

        val priceTextSimple = if (!hasPrice) {
            ""
        } else if (priceFirstPay && firstPayRaw.isNotEmpty()) {
            "${firstPayRaw}万"
        } else {
            "${defaultPrice}万"
        }

        // The label depends only on `hasPrice` and `priceFirstPay`, not on whether a first-pay
        // figure exists, so it can read "首付" while `priceText` shows the full price.
        val priceLabel = if (!hasPrice) "价格面议" else if (priceFirstPay) "首付" else "惊喜售价"
        val priceWithUnit = if (hasPrice) "${defaultPrice}万" else ""
        val priceWithUnitOld = if (hasPrice && !priceFirstPay) "${defaultPrice}万" else ""
        // When there is no price, these three fields hold four spaces rather than an empty string,
        // unlike the fields above; the templates that read them may depend on that.
        val priceOnly = if (hasPrice) defaultPrice else "    "
        val priceUnit = if (hasPrice) "万" else ""
        val priceWithUnitNew = if (hasPrice) "${defaultPrice}万" else "    "
        val priceInfo = if (hasPrice) "${defaultPrice}万元" else "    "
        val priceInfoWithDot = if (hasPrice) "${defaultPrice}万元。" else "    "

        // `maskVin` returns empty strings unless the VIN is exactly 17 characters long, and an
        // empty VIN also leaves `code1` empty.
        val vinInfo = maskVin(normalizeText(car.carVIN))
        val code1 = if (vinInfo.vin.isNotEmpty()) "车架号：${vinInfo.vin}" else ""
        // The suffix is always added, even to an empty date; `licenseDate` strips it again for
        // templates that want the bare date.
        val license = "${normalizeText(car.firstLicenceDate)}上牌"

        val motorGearboxText = normalizeInfoText(car.motorGearbox)
        val split = splitMotorGearboxText(motorGearboxText)
        // The precedence order is the explicit motor field, then `fadongji`, then the part split
        // out of `motorGearbox`, then the whole combined text. Example: both fields blank and
        // "2.0T/AT" give "2.0T".
        val motorName = firstNonEmpty(
            normalizeInfoText(car.carMotor),
            normalizeInfoText(car.fadongji),
            split.motor,
            motorGearboxText
        )
        // A combined text with no separator, such as "2.0T", splits into a motor and an empty
        // gearbox, so the gearbox name falls through to "2.0T" as well.
        val gearboxName = firstNonEmpty(
            normalizeInfoText(car.carGearbox),
            normalizeInfoText(car.biansuxiang),
            split.gearbox,
            motorGearboxText
        )

        val licenseDate = license.replace("上牌", "")
        // These strings are CSS `display` values that templates bind directly, hiding the
        // first-pay or price elements with "none".
        val firstPayShow = if (priceFirstPay) "inline-block" else "none"
        val hasPriceShow = if (hasPrice) "inline-block" else "none"
        val priceShow = if (!priceFirstPay && hasPrice) "inline-block" else "none"
        val priceTypeText = if (priceFirstPay) "首付" else if (hasPrice) "售价" else "面议"

        // The arguments are positional, so their order must match the `ShareCarMappedCar`
        // constructor exactly; swapping two of the many `String` arguments still compiles. The
        // `zhidaojia` and car-price lines are always built here, even when hidden. Newlines in
        // `introduce` become the two characters backslash-n, and "x" in `changkuangao` becomes
        // "*".
        return ShareCarMappedCar(
            vinInfo.vin,
            vinInfo.vin2,
            code1,
            model1,
            model2,
            modelYear,
            defaultPrice,
            normalizeText(car.oldPrice),
            normalizeText(car.oldHallPrice),
            price1,
            "新车指导价:${zhidaojiaPrice.price1}万",
            "新车含税价:${carPrice.price1}万",
            price2,
            if (price2.isNotBlank()) "/$price2" else "",
            shoufu,
            firstPayRaw,
            monthly,
            monthMoneyRaw,
            priceFirstPay,
            if (priceFirstPay) "首付：" else "售价：",
            parseBooleanLike(car.showNewprice),
            license,
            firstNonEmpty(
                normalizeInfoText(car.vehicleMileage),
                normalizeInfoText(car.mileage)
            ),
            motorGearboxText,
            motorName,
            gearboxName,
            firstNonEmpty(
                normalizeInfoText(car.environmentalStandard),
                normalizeInfoText(car.huanbaobiaozhun)
            ),
            normalizeInfoText(car.batteryLife),
            getChangkuangaoText(car).replace("x", "*"),
            normalizeText(car.zuowei),
            normalizeText(car.carNum),
            normalizeText(car.introduce).replace("\n", "\\n"),
            normalizeText(car.location),
            normalizeInfoText(car.compulsoryInsurance),
            normalizeInfoText(car.annualInspection),
            licenseDate,
            priceText,
            priceTextSimple,
            priceLabel,
            priceWithUnit,
            priceWithUnitOld,
            priceOnly,
            priceUnit,
            priceWithUnitNew,
            priceInfo,
            priceInfoWithDot,
            if (priceFirstPay) firstPayRaw else if (hasPrice) defaultPrice else "",
            if (priceFirstPay) "万左右" else if (hasPrice) "万" else "",
            firstPayShow,
            hasPriceShow,
            priceShow,
            priceTypeText
        )
    }

    // A non-empty selection list yields only the entries whose `selected` is exactly true, ordered
    // by `index`, then `sortIndex`, then 0. A list with none selected gives only placeholders. An
    // empty list uses every source image in its stored order.
    fun getImgList(car: ShareCarSourceCar, imgList: List<ShareCarImageSelection>): List<String> {
        val selectedImages = if (imgList.isNotEmpty()) {
            imgList
                .filter { it.selected == true }
                .sortedBy { resolveImageSortIndex(it) }
        } else {
            getSourceImages(car)
        }

        val mappedList = mutableListOf<String>()
        selectedImages.forEach { item ->
            val raw = normalizeText(item.url)
            if (raw.isNotBlank()) {
                // Any existing query is dropped before the style suffix is added, so "a.jpg?v=2"
                // becomes "a.jpg?x-oss-process=style/preview-mid2".
                mappedList.add(raw.substringBefore("?") + "?x-oss-process=style/preview-mid2")
            }
        }

        // Pad to 20 entries with a transparent placeholder image
        val slots = (20 - mappedList.size).coerceAtLeast(0)
        // With 3 mapped URLs, 17 placeholders are added. With more than 20 URLs nothing is added
        // and nothing is cut.
        repeat(slots) {
            mappedList.add("/static/icon/alpha.png")
        }

        return mappedList
    }

    fun getConfigs(car: ShareCarSourceCar, configList: List<ShareCarConfigSelection>): List<ShareCarMappedConfigItem> {
        // `toggle` values of null count as on; only an explicit false drops an entry.
        val fromList = configList
            .filter { it.toggle != false }
            .map { normalizeText(it.name) }
            .filter { it.isNotBlank() }
        val fallbackList = getSourceConfigNames(car)
        // The car's own config names are used only when the selection list leaves no usable name,
        // not merged with it.
        val source = if (fromList.isEmpty()) fallbackList else fromList

        // Duplicates are removed before the cap, so up to 12 distinct names are kept and numbered
        // 0 to 11 in first-seen order.
        return source
            .map { normalizeText(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .take(12)
            .mapIndexed { index, name ->
                ShareCarMappedConfigItem(id = index, name = name)
            }
    }

    // A blank store or user portrait is replaced with a fixed default image URL; all other text
    // fields pass through `normalizeText` unchanged.
    fun getShop(shop: ShareCarSourceShop): ShareCarMappedShop {
        return ShareCarMappedShop(
            storeId = shop.storeId,
            storeName = normalizeText(shop.storeName),
            storePortrait = normalizeText(shop.storePortrait).ifBlank { "https://download.carshop.example/app/store-portrait.png" },
            storeBg = normalizeText(shop.storeBg),
            storeNumber = normalizeText(shop.storeNumber),
            uinfo = ShareCarMappedShopUinfo(
                portraitUrl = normalizeText(shop.uinfo.portraitUrl).ifBlank { "https://www.carshop.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png" },
                nickname = normalizeText(shop.uinfo.nickname),
                phone = normalizeText(shop.uinfo.phone)
            )
        )
    }

    // Yields one item per preset poster template, with `id` equal to its position.
    fun buildPosterItems(params: BuildPosterItemsParams): List<ShareCarPosterPreviewItem> {
        val sourceUrls = ensureSourceImageUrls(params.sourceImageUrls, params.fallbackUrl)
        // `ensureSourceImageUrls` never returns an empty list, so the modulo cannot divide by
        // zero. Images are cycled, so with 2 URLs, template 2 gets URL 0; a blank entry falls back
        // to `fallbackUrl`.
        return posterPresetTemplates.mapIndexed { index, template ->
            val fallbackImg = sourceUrls.getOrNull(index % sourceUrls.size).orEmpty().ifBlank { params.fallbackUrl }
            // The blur settings of a previous item are kept only when the item at the same
            // position still has the same `id`; otherwise they reset to 0 and "".
            val previous = params.previousItems.getOrNull(index)?.takeIf { it.id == index }
            ShareCarPosterPreviewItem(
                id = index,
                templateType = template.templateType,
                templateIndex = template.templateIndex,
                designWidth = template.designWidth,
                designHeight = template.designHeight,
                templateData = template.templateData,
                imageUrl = fallbackImg,
                width = calculatePreviewWidth(template.designWidth, template.designHeight, params.previewHeight, 106),
                height = params.previewHeight,
                showShoufu = template.showShoufu,
                showConfig = template.showConfig,
                fuzzyIndex = previous?.fuzzyIndex ?: 0,
                fuzzyQr = previous?.fuzzyQr.orEmpty()
            )
        }
    }

    // Keeps a valid current index in most cases. The exception is a first build for a car that is
    // not in stock, which jumps to the first "已售图" template. Example: the templates are a stock
    // one then a sold one, `hadPosterItems` is false, `isStock` is false and the current index is
    // 0; the result is 1.
    fun resolvePosterSelectedIndex(items: List<ShareCarPosterPreviewItem>, currentIndex: Int, isStock: Boolean, hadPosterItems: Boolean): Int {
        if (items.isEmpty()) return 0
        val soldStartIndex = getSoldPosterStartIndex(items)
        if (currentIndex >= 0 && currentIndex < items.size) {
            return when {
                hadPosterItems -> currentIndex
                isStock -> currentIndex
                currentIndex >= soldStartIndex -> currentIndex
                else -> soldStartIndex
            }
        }
        // An out-of-range index, such as -1, resets to 0 for stock cars and to the first sold
        // template for the rest.
        return if (isStock) 0 else soldStartIndex
    }

    // Custom templates come first with `id` values 0 to n-1, and the presets follow with `id`
    // values offset by n. Because of this, the `id` of a preset depends on how many custom
    // templates exist.
    fun buildPricetagItems(params: BuildPricetagItemsParams): List<ShareCarPricetagPreviewItem> {
        val sourceUrls = ensureSourceImageUrls(params.sourceImageUrls, params.fallbackUrl)
        val items = mutableListOf<ShareCarPricetagPreviewItem>()

        params.customTemplates.forEachIndexed { index, template ->
            val customId = items.size
            val size = resolveSize(template)
            // Custom and preset items each cycle the source images from their own loop index, so
            // the first custom item and the first preset item both start from URL 0.
            val fallbackImg = sourceUrls.getOrNull(index % sourceUrls.size).orEmpty().ifBlank { params.fallbackUrl }
            items += ShareCarPricetagPreviewItem(
                id = customId,
                templateType = "custom",
                templateIndex = index,
                designWidth = size.first,
                designHeight = size.second,
                templateData = template.templateData,
                imageUrl = fallbackImg,
                width = calculatePreviewWidth(size.first, size.second, params.previewHeight, 112),
                height = params.previewHeight,
                showShoufu = template.showShoufu,
                showImg = template.showImg,
                showConfig = template.showConfig,
                showCustomText = template.showCustomText
            )
        }

        val presetOffset = items.size
        pricetagPresetTemplates.forEachIndexed { index, template ->
            val size = resolveSize(template)
            val fallbackImg = sourceUrls.getOrNull(index % sourceUrls.size).orEmpty().ifBlank { params.fallbackUrl }
            val id = presetOffset + index
            // Only preset items take over previous state, and only from the old item at the same
            // `id`. Their text, selections and blur settings carry over; custom items always start
            // fresh.
            val previous = params.previousItems.getOrNull(id)?.takeIf { it.id == id }
            // The image comes from the previous item's first selection that is not explicitly
            // deselected and has a URL, else its first selection with any URL, else the cycled
            // source image.
            items += ShareCarPricetagPreviewItem(
                id = id,
                templateType = template.templateType,
                templateIndex = template.templateIndex,
                designWidth = size.first,
                designHeight = size.second,
                templateData = template.templateData,
                imageUrl = previous?.imageSelections?.firstOrNull { it.selected != false && !it.url.isNullOrBlank() }?.url
                    ?: previous?.imageSelections?.firstOrNull { !it.url.isNullOrBlank() }?.url
                    ?: fallbackImg,
                width = calculatePreviewWidth(size.first, size.second, params.previewHeight, 112),
                height = params.previewHeight,
                fuzzyIndex = previous?.fuzzyIndex ?: 0,
                fuzzyQr = previous?.fuzzyQr.orEmpty(),
                showShoufu = template.showShoufu,
                showImg = template.showImg,
                showConfig = template.showConfig,
                showCustomText = template.showCustomText,
                customText = previous?.customText.orEmpty(),
                imageSelections = previous?.imageSelections,
                configSelections = previous?.configSelections
            )
        }
        return items
    }

    // Any out-of-range index, negative or past the end, falls back to the first item.
    fun resolvePricetagSelectedIndex(items: List<ShareCarPricetagPreviewItem>, currentIndex: Int): Int {
        if (items.isEmpty()) return 0
        return if (currentIndex >= 0 && currentIndex < items.size) currentIndex else 0
    }

    // Each video item shows the first source URL, or `fallbackUrl`, or "" when neither is usable.
    fun buildVideoItems(params: BuildVideoItemsParams): List<ShareCarVideoPreviewItem> {
        val fallbackImg = ensureSourceImageUrls(params.sourceImageUrls, params.fallbackUrl).firstOrNull().orEmpty()
        val items = fallbackVideoTemplates.mapIndexed { index, template ->
            val width = if (template.designWidth > 0) template.designWidth else 750
            val height = if (template.designHeight > 0) template.designHeight else 1500
            ShareCarVideoPreviewItem(
                id = index,
                templateIndex = template.templateIndex,
                designWidth = width,
                designHeight = height,
                templateData = template.templateData,
                imageUrl = fallbackImg,
                width = calculatePreviewWidth(width, height, params.previewHeight, 106),
                height = params.previewHeight
            )
        }.toMutableList()

        // Custom backgrounds are appended after the templates. `items.size` is read before each
        // add, so `id` equals the position and `templateIndex` is one more: with 3 templates, the
        // first background gets `id` 3 and `templateIndex` 4.
        params.customBgUrls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { bgUrl ->
                items += ShareCarVideoPreviewItem(
                    id = items.size,
                    templateIndex = items.size + 1,
                    designWidth = 750,
                    designHeight = 1500,
                    templateData = createVideoCustomTemplateData(bgUrl),
                    imageUrl = fallbackImg,
                    width = calculatePreviewWidth(750, 1500, params.previewHeight, 106),
                    height = params.previewHeight
                )
            }

        // With no templates and no custom backgrounds, one plain item without template data is
        // returned, so the result is never empty.
        if (items.isEmpty()) {
            items += ShareCarVideoPreviewItem(
                id = 0,
                templateIndex = 0,
                designWidth = 750,
                designHeight = 1500,
                imageUrl = fallbackImg,
                width = calculatePreviewWidth(750, 1500, params.previewHeight, 106),
                height = params.previewHeight
            )
        }
        return items
    }

    // `carMotor` counts as new energy when it matches one of the listed names exactly or contains
    // "混" or "电".
    private fun isNewEnergy(car: ShareCarSourceCar): Boolean {
        val fadongji = normalizeText(car.carMotor)
        return fadongji in listOf("纯电动", "增程式", "氢燃料") || fadongji.contains("混") || fadongji.contains("电")
    }

    // The car-price line shows when `newCarPrice` is set, `showNewprice` is true and the motor is
    // not new energy. A second line is added only when there is a price to compare against.
    private fun computeCarPrice(car: ShareCarSourceCar, carPrice: String): ShareCarPriceComputeResult {
        val show = normalizeText(car.newCarPrice).isNotEmpty() && parseBooleanLike(car.showNewprice) && !isNewEnergy(car)
        val show2 = show && carPrice.isNotEmpty()
        val price1 = parseNumberLike(car.newCarPrice)
        val diff = if (show2) parseNumberLike(car.newCarPrice) - parseNumberLike(carPrice) else 0.0
        // A positive difference reads "省" and anything else reads "高". Example: `newCarPrice` "20"
        // against "15.5" gives diff 4.5, so the line is "省4.50万".
        val price2 = if (diff > 0) "省${fixed2(abs(diff))}万" else "高${fixed2(abs(diff))}万"
        // `toInt` truncates toward zero, so a difference of 0.6 hides the second line, while 1.2
        // shows it.
        return ShareCarPriceComputeResult(show, show2 && diff.toInt() != 0, fixed2(price1), price2)
    }

    // This line is gated only by `showZdj` and has no new-energy check; the difference is worked
    // out the same way as in `computeCarPrice`.
    private fun computeZhidaojia(car: ShareCarSourceCar, carPrice: String): ShareCarPriceComputeResult {
        val show = normalizeText(car.zhidaojia).isNotEmpty() && parseBooleanLike(car.showZdj)
        val show2 = show && carPrice.isNotEmpty()
        val price1 = parseNumberLike(car.zhidaojia)
        val diff = if (show2) parseNumberLike(car.zhidaojia) - parseNumberLike(carPrice) else 0.0
        val price2 = if (diff > 0) "省${fixed2(abs(diff))}万" else "高${fixed2(abs(diff))}万"
        return ShareCarPriceComputeResult(show, show2 && diff.toInt() != 0, fixed2(price1), price2)
    }

    // Uses `zhidaojia` like the method above, but shows only for new-energy motors and only when
    // `showNewprice` is true.
    private fun computeNewEnergy(car: ShareCarSourceCar, carPrice: String): ShareCarPriceComputeResult {
        val show = normalizeText(car.zhidaojia).isNotEmpty() && parseBooleanLike(car.showNewprice) && isNewEnergy(car)
        val show2 = show && carPrice.isNotEmpty()
        val price1 = parseNumberLike(car.zhidaojia)
        val diff = if (show2) parseNumberLike(car.zhidaojia) - parseNumberLike(carPrice) else 0.0
        val price2 = if (diff > 0) "省${fixed2(abs(diff))}万" else "高${fixed2(abs(diff))}万"
        return ShareCarPriceComputeResult(show, show2 && diff.toInt() != 0, fixed2(price1), price2)
    }

    // Shows only when both flags are true and `zhidaojia` is set. If it does not show, `price1`
    // still reads "0.00万+…", but `getCar` does not use it in that case.
    private fun computeNewPrice(car: ShareCarSourceCar, carPrice: String): ShareCarPriceComputeResult {
        val show = parseBooleanLike(car.showNewprice) && parseBooleanLike(car.showZdj) && normalizeText(car.zhidaojia).isNotEmpty()
        val show2 = show && carPrice.isNotEmpty()
        val price1 = if (show) parseNumberLike(car.zhidaojia) else 0.0
        // The difference includes the tax. Example: `zhidaojia` "20", `carTax` "1.77" and price
        // "15" give 6.77, so `price2` is "省6.77万" and `price1` is "20.00万+1.77万购置税".
        val diff = if (show2) parseNumberLike(car.carTax) + price1 - parseNumberLike(carPrice) else 0.0
        val price2 = if (diff > 0) "省${fixed2(abs(diff))}万" else "高${fixed2(abs(diff))}万"
        return ShareCarPriceComputeResult(
            show = show,
            show2 = show2 && diff.toInt() != 0,
            price1 = "${fixed2(price1)}万+${normalizeText(car.carTax)}万购置税",
            price2 = price2
        )
    }

    // Every source image is marked as selected, with `index` set to its list position, so
    // `getImgList` keeps this list in stored order without sorting it.
    private fun getSourceImages(car: ShareCarSourceCar): List<ShareCarImageSelection> {
        val carImgList = car.carImg?.list ?: emptyList()
        return carImgList.mapIndexed { index, item ->
            val sortIndex = item.sortIndex
            ShareCarImageSelection(
                url = normalizeText(item.url),
                selected = true,
                index = index,
                sortIndex = sortIndex
            )
        }
    }

    // The precedence is the car's flat `configList`, then the nested `config` list, then names
    // parsed from `introduce`.
    private fun getSourceConfigNames(car: ShareCarSourceCar): List<String> {
        if (car.configList.isNotEmpty()) return car.configList.toList()

        val ggchList = car.config?.list ?: emptyList()
        if (ggchList.isNotEmpty()) return ggchList

        // Last resort: parse the config names out of the introduce text
        return extractConfigNamesFromIntroduce(car.introduce)
    }

    // Returns an empty list when no marker is found or the text after the marker is blank.
    private fun extractConfigNamesFromIntroduce(introduce: String?): List<String> {
        val text = normalizeText(introduce)
        if (text.isEmpty()) return emptyList()

        // The markers are tried in this order, and the first one found anywhere in the text wins,
        // even if a later marker appears earlier in the text.
        val markers = listOf("【配置简介】", "【配置】", "配置简介：", "配置：")
        var startIndex = -1
        var markerLength = 0
        for (marker in markers) {
            val idx = text.indexOf(marker)
            if (idx >= 0) {
                startIndex = idx
                markerLength = marker.length
                break
            }
        }
        if (startIndex < 0) return emptyList()

        val afterMarker = text.substring(startIndex + markerLength)
        // The section ends at the next "【" after the marker, or at the end of the text; the offset
        // is converted back into an index into the full text.
        val endIndex = afterMarker.indexOf("【").let { if (it >= 0) startIndex + markerLength + it else text.length }
        val configText = text.substring(startIndex + markerLength, endIndex.coerceAtMost(text.length)).trim()
        if (configText.isBlank()) return emptyList()

        // Example: "【配置简介】天窗、倒车影像 等配置【其他】…" gives "天窗、倒车影像 等配置". After removing "等配置" and
        // splitting on the separators, this yields "天窗" and "倒车影像", and the empty tail piece is
        // filtered out.
        return configText
            .replace("等等配置", "")
            .replace("等配置", "")
            .split(Regex("[\\s,，、;；/|]+"))
            .map { normalizeText(it).trim() }
            .filter { it.isNotEmpty() && it != "配置" && it != "配置简介" }
    }

    // The value nested in `config` takes precedence over the car's top-level field.
    private fun getChangkuangaoText(car: ShareCarSourceCar): String {
        val nestedSize = normalizeText(car.config?.changkuangao)
        if (nestedSize.isNotEmpty()) return nestedSize
        return normalizeText(car.changkuangao)
    }


    private fun maskVin(vin: String): ShareCarVinMaskResult {
        if (vin.length != 17) {
            return ShareCarVinMaskResult()
        }

        // For a 17-character VIN, this gives 8 stars, covering characters 3 to 10.
        val masked = "*".repeat(vin.length - 9)
        // Example: "ABC12345678DEFGHI" has the target "12345678". `vin` becomes
        // "ABC********DEFGHI" and `vin2` becomes "ABC***DEFGHI".
        val targetReg = vin.substring(3, vin.length - 6)
        return ShareCarVinMaskResult(
            vin = vin.replace(targetReg, masked),
            vin2 = vin.replace(targetReg, "***")
        )
    }

    // `index` takes precedence over `sortIndex`, and entries with neither sort as 0.
    private fun resolveImageSortIndex(item: ShareCarImageSelection): Int {
        return item.index ?: item.sortIndex ?: 0
    }

    // Returns the position of the first "已售图" template, or 0 when there is none.
    private fun getSoldPosterStartIndex(items: List<ShareCarPosterPreviewItem>): Int {
        val soldIndex = items.indexOfFirst { it.templateType == "已售图" }
        return if (soldIndex < 0) 0 else soldIndex
    }

    // Entries are trimmed and blank ones dropped. If none remain, the trimmed `fallbackUrl` is
    // used.
    private fun ensureSourceImageUrls(sourceImageUrls: List<String>, fallbackUrl: String): List<String> {
        val list = sourceImageUrls.map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        if (list.isEmpty()) {
            val fallback = fallbackUrl.trim()
            if (fallback.isNotEmpty()) list += fallback
        }
        // A single "" is added as a last resort so that callers can index with `% size` safely.
        // Their own `ifBlank` then turns that empty string into `fallbackUrl`.
        if (list.isEmpty()) list += ""
        return list
    }

    // Returns `fallback` when any size is not positive.
    private fun calculatePreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int, fallback: Int): Int {
        if (designWidth <= 0 || designHeight <= 0 || previewHeight <= 0) return fallback
        // Keeps the design aspect ratio at the preview height. Example: 750 by 1334 at height 200
        // gives 112.44, which rounds to 112; any result below 56 is raised to 56.
        val width = (designWidth.toDouble() * previewHeight / designHeight).roundToInt()
        return width.coerceAtLeast(56)
    }

    // Strings are trimmed and lowercased, so "Yes " and "是" are true. The string "2" is false,
    // while the number 2 is true; anything else, null included, is false.
    private fun parseBooleanLike(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> listOf("true", "1", "yes", "是").contains(value.trim().lowercase())
            else -> false
        }
    }

    // "-" and empty input become "".
    private fun formatFirstLicenceDateForTax(value: String?): String {
        val raw = normalizeText(value).takeUnless { it == "-" }.orEmpty()
        if (raw.isEmpty()) return raw
        // Example: "2019年5月" becomes "2019-5".
        return raw.replace("年", "-").replace("月", "")
    }

    // Parses prices and flags into numbers, using 0.0 whenever a value cannot be read.
    private fun parseNumberLike(value: Any?): Double {
        return when (value) {
            is Number -> {
                val n = value.toDouble()
                // NaN and the infinities fail this comparison, so they become 0.0.
                if (abs(n) <= Double.MAX_VALUE) n else 0.0
            }
            is Boolean -> if (value) 1.0 else 0.0
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    // Strings pass through untrimmed, numbers and booleans use `toString`, and everything else,
    // null included, becomes "".
    private fun normalizeText(value: Any?): String {
        return when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> ""
        }
    }

    // Trims the text and treats "-", "--", "null" and "undefined" in any case as empty.
    private fun normalizeInfoText(value: Any?): String {
        val text = normalizeText(value).trim()
        if (text in listOf("-", "--")) return ""
        val lower = text.lowercase()
        if (lower in listOf("null", "undefined")) return ""
        return text
    }

    // Returns the first value that is not blank, trimmed, or "" when all are null or blank.
    private fun firstNonEmpty(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    // Tries "/", then "|", then a space as the separator between motor and gearbox. A separator at
    // the very start or end does not count.
    private fun splitMotorGearboxText(source: String): ShareCarMotorGearboxParts {
        val normalized = source.trim()
        if (normalized.isEmpty()) return ShareCarMotorGearboxParts()

        // Example: "2.0T/AT" splits into "2.0T" and "AT". In "2.0T/", the slash is last, so it is
        // skipped and the whole text later becomes the motor.
        val slashIndex = normalized.indexOf("/")
        if (slashIndex > 0 && slashIndex < normalized.length - 1) {
            return ShareCarMotorGearboxParts(
                motor = normalized.substring(0, slashIndex).trim(),
                gearbox = normalized.substring(slashIndex + 1).trim()
            )
        }

        val barIndex = normalized.indexOf("|")
        if (barIndex > 0 && barIndex < normalized.length - 1) {
            return ShareCarMotorGearboxParts(
                motor = normalized.substring(0, barIndex).trim(),
                gearbox = normalized.substring(barIndex + 1).trim()
            )
        }

        // After the first space everything else is the gearbox, so "1.5T CVT" gives "1.5T" and
        // "CVT". A text with no separator is treated as the motor only.
        val segments = normalized.split(" ")
        if (segments.size >= 2) {
            return ShareCarMotorGearboxParts(
                motor = segments.first().trim(),
                gearbox = segments.drop(1).joinToString(" ").trim()
            )
        }

        return ShareCarMotorGearboxParts(motor = normalized)
    }

    // The size in the template data wins only when both dimensions are positive; otherwise the
    // template's design size is used.
    private fun resolveSize(template: PosterPresetTemplate): Pair<Int, Int> {
        val data = template.templateData
        val size = data?.size
        if (size != null && size.width > 0 && size.height > 0) {
            return size.width to size.height
        }
        return template.designWidth to template.designHeight
    }

    // Builds a poster document for one custom background at 750 by 1500. Nodes are listed bottom
    // to top: the background, the car image, the info box, the QR box and the tip text, matching
    // their `zIndex` values. The double-brace strings are left as literal text here.
    private fun createVideoCustomTemplateData(bgUrl: String): PosterPresetTemplateData {
        return PosterPresetTemplateData(
            size = PosterTemplateSize(width = 750, height = 1500),
            values = mapOf(
                "id" to 999,
                "name" to "video_custom",
                "bgUrl" to bgUrl,
                "img" to "",
                "fuzzyIndex" to 0,
                "fuzzyQr" to "",
                "config" to false,
                "shoufu" to false,
                "poster" to videoCustomPosterDocument(
                    css = videoCustomPosterCss(
                        "width" to "750rpx",
                        "height" to "1500rpx"
                    ),
                    views = listOf(
                        videoCustomBackground(bgUrl),
                        videoCustomCarImage(),
                        videoCustomCarInfoBlock(),
                        videoCustomQrBlock(),
                        videoCustomQrTipBlock()
                    )
                )
            )
        )
    }

    // Covers the whole canvas at `zIndex` 0, beneath every other node.
    private fun videoCustomBackground(bgUrl: String): Map<String, Any> = videoCustomPosterNode(
        type = "image",
        src = bgUrl,
        css = videoCustomPosterCss(
            "width" to "750rpx",
            "height" to "1500rpx",
            "position" to "fixed",
            "top" to "0rpx",
            "zIndex" to 0
        )
    )

    // Shows the first image in a band 561rpx tall, starting at 429rpx, so the band ends at 990rpx.
    private fun videoCustomCarImage(): Map<String, Any> = videoCustomPosterNode(
        type = "image",
        src = "{{imgList[0]}}",
        css = videoCustomPosterCss(
            "width" to "750rpx",
            "height" to "561rpx",
            "objectFit" to "cover",
            "objectPosition" to "50% 50%",
            "position" to "fixed",
            "top" to "429rpx",
            "zIndex" to 1
        )
    )

    // The dark box at 459rpx sits inside the car image band, and its `zIndex` of 2 keeps it drawn
    // above the image.
    private fun videoCustomCarInfoBlock(): Map<String, Any> = videoCustomPosterNode(
        type = "view",
        css = videoCustomPosterCss(
            "width" to "375rpx",
            "height" to "90rpx",
            "position" to "fixed",
            "left" to "35rpx",
            "top" to "459rpx",
            "background" to "rgba(0,0,0,0.70)",
            "zIndex" to 2
        ),
        views = listOf(
            videoCustomPosterNode(
                type = "view",
                css = videoCustomPosterCss(
                    "width" to "320rpx",
                    "marginTop" to "10rpx",
                    "marginLeft" to "15rpx",
                    "paddingLeft" to "20rpx",
                    "borderLeft" to "6rpx solid #C40000"
                ),
                views = listOf(
                    videoCustomInfoText("{{car.pinpai}}", "20rpx"),
                    videoCustomInfoText("{{car.chexing}}", "16rpx"),
                    videoCustomInfoText("{{car.licenceDate}} | {{car.mileage}}", "16rpx")
                )
            )
        )
    )

    // Shifting the left edge by -86rpx from the 50% point centres the 172rpx box. Inside it, the
    // 160rpx QR image with a 6rpx margin on each side fills exactly 172rpx.
    private fun videoCustomQrBlock(): Map<String, Any> = videoCustomPosterNode(
        type = "view",
        css = videoCustomPosterCss(
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "1110rpx",
            "left" to "50%",
            "marginLeft" to "-86rpx",
            "zIndex" to 2
        ),
        views = listOf(
            videoCustomPosterNode(
                type = "view",
                css = videoCustomPosterCss(
                    "width" to "172rpx",
                    "height" to "172rpx",
                    "background" to "#F0F0F0"
                ),
                views = listOf(
                    videoCustomPosterNode(
                        type = "image",
                        src = "{{qr.url}}",
                        css = videoCustomPosterCss(
                            "width" to "160rpx",
                            "height" to "160rpx",
                            "marginTop" to "6rpx",
                            "marginLeft" to "6rpx"
                        )
                    )
                )
            )
        )
    )

    // Placed at 1300rpx, just below the QR box, which ends at 1110 + 172 = 1282rpx.
    private fun videoCustomQrTipBlock(): Map<String, Any> = videoCustomPosterNode(
        type = "view",
        css = videoCustomPosterCss(
            "position" to "fixed",
            "top" to "1300rpx",
            "width" to "100%",
            "zIndex" to 2
        ),
        views = listOf(
            videoCustomQrTipText("截图识别二维码"),
            videoCustomQrTipText("查看车辆详情")
        )
    )

    // White text clamped to a single line; the caller passes the font size.
    private fun videoCustomInfoText(text: String, fontSize: String): Map<String, Any> = videoCustomPosterNode(
        type = "text",
        text = text,
        css = videoCustomPosterCss(
            "display" to "block",
            "fontSize" to fontSize,
            "color" to "#FFFFFF",
            "lineClamp" to 1
        )
    )

    // Centred orange text at a fixed 20rpx, one line each.
    private fun videoCustomQrTipText(text: String): Map<String, Any> = videoCustomPosterNode(
        type = "text",
        text = text,
        css = videoCustomPosterCss(
            "display" to "block",
            "fontSize" to "20rpx",
            "color" to "#FFA500",
            "lineClamp" to 1,
            "textAlign" to "center"
        )
    )

    // The top-level document holds only the root CSS and the child node list.
    private fun videoCustomPosterDocument(
        css: Map<String, Any?>,
        views: List<Map<String, Any>>
    ): Map<String, Any> = mapOf(
        "css" to css,
        "views" to views
    )

    // Assembles one layout node for the custom video poster; it is used for every node in that
    // tree.
    private fun videoCustomPosterNode(
        type: String? = null,
        src: String? = null,
        text: String? = null,
        css: Map<String, Any?> = emptyMap(),
        views: List<Map<String, Any>> = emptyList()
    ): Map<String, Any> = buildMap {
        // Only arguments that are present are written, so a node without children has no "views"
        // key, and one without CSS has no "css" key.
        if (type != null) put("type", type)
        if (src != null) put("src", src)
        if (text != null) put("text", text)
        if (css.isNotEmpty()) put("css", css)
        if (views.isNotEmpty()) put("views", views)
    }

    // `linkedMapOf` keeps the CSS properties in the order they were given and allows null values.
    private fun videoCustomPosterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
}
