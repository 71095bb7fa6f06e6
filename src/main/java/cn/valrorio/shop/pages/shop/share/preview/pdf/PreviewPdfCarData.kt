/*
 * Holds the vehicle details for a PDF preview as one immutable value, in which every property is a
 * string except one Boolean flag and one list of image items.
 */
package cn.valrorio.shop.pages.shop.share.preview.pdf

/**
 * Every parameter has a default, so PreviewPdfCarData() with no arguments gives empty strings,
 * false and an empty list. Callers can set only the fields they have, copy() can replace single
 * fields, and equality compares every property, including the image list.
 */
internal data class PreviewPdfCarData(
    val billType: String = "",
    val carType: String = "",
    val pinpai: String = "",
    val chexing: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val environmentalStandard: String = "",
    val motorGearbox: String = "",
    val useProperty: String = "",
    val annualInspection: String = "",
    val compulsoryInsurance: String = "",
    val commercialInsurance: String = "",
    val carLocation: String = "",
    val location: String = "",
    val carColor: String = "",
    val transferTimes: String = "",
    val zuowei: String = "",
    val truckType: String = "",
    val horsepower: String = "",
    val truckActuator: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val tractionWeight: String = "",
    val ratedWeight: String = "",
    val axlesNumber: String = "",
    val truckMeasure: String = "",
    val truckSeating: String = "",
    val keysCount: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val cartype: String = "",
    val scrapDate: String = "",
    val showTransferTimes: Boolean = false,
    val carImgList: List<PreviewPdfImageItem> = emptyList()
)
