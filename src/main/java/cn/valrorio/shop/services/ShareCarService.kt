package cn.valrorio.shop.services

import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.pages.shop.share.car.videos.getVideoPresetTemplates
import java.util.Locale

private val shareCarService = ShareCarService.getInstance()

private const val DEFAULT_STORE_PORTRAIT = "https://download.carshop.example/app/store-portrait.png"

private const val DEFAULT_USER_PORTRAIT = "https://www.carshop.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

private const val DEFAULT_ALPHA_IMAGE = "/static/icon/alpha.png"

private val fallbackPosterTemplates: List<PosterPresetTemplate> = listOf(
    PosterPresetTemplate(
        name = "库存图",
        index = 0,
        width = 750,
        height = 1334,
        showShoufu = true,
        showImg = true
    ),
    PosterPresetTemplate(
        name = "已售图",
        index = 1,
        width = 750,
        height = 1334,
        showShoufu = false,
        showImg = true
    )
)

private val fallbackPricetagTemplates: List<PosterPresetTemplate> = listOf(
    PosterPresetTemplate(
        name = "价签",
        index = 0,
        width = 750,
        height = 1060,
        showShoufu = true,
        showImg = true,
        showConfig = true,
        showCustomText = true
    )
)

/**
 * Built once from getVideoPresetTemplates() when this file's properties are first initialized.
 */
val fallbackVideoTemplates: List<PosterPresetTemplate> = getVideoPresetTemplates()

private const val PREVIEW_STYLE_SUFFIX = "?x-oss-process=style/preview-mid2"

fun createDefaultShareCarMappedData(): ShareCarMappedData = ShareCarMappedData()

fun ShopCar.toShareCarSourceCar(saleStatus: String = ""): ShareCarSourceCar {
    // A ShopCar whose carImg is not an ImageList yields a source car with carImg null, so no
    // images carry over.
    val imageList = if (carImg is ImageList) carImg as ImageList else null
    val motor = carMotor
    val gearbox = carGearbox
    // Fall back to "motor/gearbox" built from the non-blank parts
    val motorGearbox = this.motorGearbox.trim()
        .ifBlank {
            // Only reached when motorGearbox is blank after trimming; a blank part is dropped, so
            // "2.0T" with no gearbox gives "2.0T" with no slash, and both blank gives "".
            listOf(carMotor, carGearbox)
                .filter { it.isNotBlank() }
                .joinToString("/")
        }
    // Motor and gearbox each fill two fields, carMotor/molecularPower and
    // carGearbox/molecularTime, and vehicleMileage fills both shopMile and vehicleMileage, so
    // every field always holds the same value as its pair.
    return ShareCarSourceCar(
        carImg = imageList,
        sbId = sbId,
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
        shopMile = vehicleMileage,
        vehicleMileage = vehicleMileage,
        carMotor = motor,
        molecularPower = motor,
        carGearbox = gearbox,
        molecularTime = gearbox,
        motorGearbox = motorGearbox,
        carVIN = carVIN,
        zuowei = zuowei,
        carLocation = carLocation,
        carConfig = ShareCarSourceCarConfig(configList),
        configList = configList
    )
}

fun getShareCarService(): ShareCarService = shareCarService

/**
 * Locale.US keeps the decimal point a dot on every device locale, e.g. 12.5 gives "12.50".
 */
private fun Double.fixed2(): String = String.format(Locale.US, "%.2f", this)
