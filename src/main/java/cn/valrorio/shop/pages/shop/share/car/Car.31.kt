package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarSourceCar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Share-car helpers that merge a car's introduce details with a fetched detail,
// and that request and parse precise remarks.
private val shareCarLogger = Logger("ShareCar")

private suspend fun requestIntroducePreciseRemarks(car: ShareCarSourceCar): String {
  // Only precise-type cars with a non-blank id are looked up; every other car returns "" without a
  // network call.
  if (car.carInfoType.trim() != "精准" || car.carId.trim().isEmpty()) return ""
  // Any exception is logged and turned into "", so callers never see a failed request, only empty
  // remarks.
  return try {
    val response = withContext(Dispatchers.IO) {
      httpManager.post(
        "car/search/",
        mapOf("cheXingId" to car.carId.trim())
      )
    }
    // A non-200 response counts as no remarks rather than an error.
    if (response.responseCode() != 200) {
      ""
    } else {
      response["data"].parseIntroducePreciseRemarks()
    }
  } catch (error: Exception) {
    shareCarLogger.error("[ShareCar] request precise remarks failed", error.message)
    ""
  }
}

/**
 * Any single blank field or an empty configList is enough to make this true.
 */
private fun ShareCarSourceCar.needsIntroduceDetail(): Boolean =
  carMotor.isBlank() ||
    energyType.isBlank() ||
    driveMode.isBlank() ||
    billType.isBlank() ||
    firstLicenceDate.isBlank() ||
    vehicleMileage.isBlank() ||
    asString(externalBiddingPrice).isBlank() ||
    asString(newCarPrice).isBlank() ||
    carColor.isBlank() ||
    carInfoType.isBlank() ||
    configList.isEmpty()

/**
 * The current value wins once trimmed; the fallback is used only when it is blank. Either way the
 * result is trimmed.
 */
private fun pick(value: String, fallback: String): String {
  val text = value.trim()
  return text.ifBlank { fallback.trim() }
}

// Takes the fallback whenever it holds a non-blank, non-zero value.
private fun <T> pickAny(value: T, fallback: T): T {
  val text = asString(fallback).trim()
  // Unlike pick, this prefers the fetched detail. Current "12.5" with detail "0" keeps "12.5";
  // with detail "13" it gives "13".
  return if (text.isBlank() || text == "0") value else fallback
}

private fun ShareCarSourceCar.mergeShareCarIntroduceDetail(detail: ShareCarSourceCar): ShareCarSourceCar {
  // An image set with no first image and no non-blank URL is dropped, so the detail's images are
  // used.
  val currentImg = carImg?.takeIf {
    it.first.trim().isNotEmpty() || it.list.any { item -> item.url.trim().isNotEmpty() }
  }
  // Ids are kept only when positive. carType and saleStatus get defaults when both sides are
  // blank.
  val result = copy(
    carImg = currentImg ?: detail.carImg,
    sbId = if (sbId > 0L) sbId else detail.sbId,
    storeId = if (storeId > 0L) storeId else detail.storeId,
    carId = pick(carId, detail.carId),
    carType = pick(carType, detail.carType).ifBlank { "私家车" },
    truckType = pick(truckType, detail.truckType),
    billType = pick(billType, detail.billType),
    saleStatus = pick(saleStatus, detail.saleStatus).ifBlank { "库存" },
    carSystem = pick(carSystem, detail.carSystem),
    carSystemEn = pick(carSystemEn, detail.carSystemEn),
    shopPrice = pickAny(shopPrice, detail.shopPrice),
    externalBiddingPrice = pickAny(externalBiddingPrice, detail.externalBiddingPrice),
    hallShopPrice = pickAny(hallShopPrice, detail.hallShopPrice),
    hallPrice = pickAny(hallPrice, detail.hallPrice),
    oldPrice = pick(oldPrice, detail.oldPrice),
    oldHallPrice = pick(oldHallPrice, detail.oldHallPrice),
    newCarPrice = pickAny(newCarPrice, detail.newCarPrice),
    carTax = pickAny(carTax, detail.carTax),
    zhidaojia = pickAny(zhidaojia, detail.zhidaojia),
    showNewprice = pickFlag(showNewprice, detail.showNewprice),
    showZdj = pickFlag(showZdj, detail.showZdj),
    showDownPayment = pickFlag(showDownPayment, detail.showDownPayment),
    firstPay = pickAny(firstPay, detail.firstPay),
    showMonthlyInstallment = pickFlag(showMonthlyInstallment, detail.showMonthlyInstallment),
    monthMoney = pickAny(monthMoney, detail.monthMoney),
    firstLicenceDate = pick(firstLicenceDate, detail.firstLicenceDate),
    vehicleMileage = pick(vehicleMileage, detail.vehicleMileage),
    mileage = pick(mileage, detail.mileage),
    carMotor = pick(carMotor, detail.carMotor),
    fadongji = pick(fadongji, detail.fadongji),
    carGearbox = pick(carGearbox, detail.carGearbox),
    biansuxiang = pick(biansuxiang, detail.biansuxiang),
    motorGearbox = pick(motorGearbox, detail.motorGearbox),
    carColor = pick(carColor, detail.carColor),
    energyType = pick(energyType, detail.energyType),
    driveMode = pick(driveMode, detail.driveMode),
    environmentalStandard = pick(environmentalStandard, detail.environmentalStandard),
    huanbaobiaozhun = pick(huanbaobiaozhun, detail.huanbaobiaozhun),
    batteryLife = pick(batteryLife, detail.batteryLife),
    compulsoryInsurance = pick(compulsoryInsurance, detail.compulsoryInsurance),
    annualInspection = pick(annualInspection, detail.annualInspection),
    carVIN = pick(carVIN, detail.carVIN),
    zuowei = pickAny(zuowei, detail.zuowei),
    carNum = pick(carNum, detail.carNum),
    carInfoType = pick(carInfoType, detail.carInfoType),
    shoufu = shoufu ?: detail.shoufu,
    introduce = pick(introduce, detail.introduce),
    location = pick(location, detail.location),
    changkuangao = pick(changkuangao, detail.changkuangao),
    config = config ?: detail.config,
    configList = configList.ifEmpty { detail.configList }
  )
  // Built after the copy, from the merged values. "2.0T" and " " give "2.0T"; two blanks give "".
  if (result.motorGearbox.isBlank()) {
    result.motorGearbox = listOf(result.carMotor, result.carGearbox)
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .joinToString("/")
  }
  return result
}

private fun Any?.resolveShareCarPayloadValue(): Any? {
  val map = asMap()
  // Keys are tried in this order and the first one holding a payload wins. If none does, the value
  // itself is used.
  return listOf("car", "bill", "sourceCar", "detail", "row", "item", "vehicle", "carInfo", "data")
    .map { key -> map[key] }
    .firstOrNull { value -> value.hasShareCarPayload() }
    ?: this
}

private fun Any?.parseIntroducePreciseRemarks(): String {
  val params = asMap()["params"].asList()
  if (params.isEmpty()) return ""
  val slots = MutableList(24) { "" }
  params.forEach { item ->
    item.asMap()["contents"].asList().forEach { contentValue ->
      val content = contentValue.asMap()
      setIntroduceRemarkSlot(
        slots = slots,
        name = asString(content["name"]),
        value = asString(content["value"])
      )
    }
  }
  // Slots are joined in index order and blanks are skipped. "A" and "B" give "A B等等配置".
  val text = slots.filter { it.isNotBlank() }.joinToString(" ")
  return if (text.isBlank()) "" else "$text等等配置"
}
