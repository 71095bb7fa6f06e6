/*
 * Value record for one car listing, with image, video, pricing, location and specification fields.
 * Every field has a default (empty strings, false, zero), so an instance can be built with no
 * arguments, and being a data class it gets equality and copy.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

data class CitywideCarItemData(
    val carImg: CitywideCarImage = CitywideCarImage(),
    val carVideo: String = "",
    val isNew: Boolean = false,
    val billType: String = "",
    val carType: String = "",
    val carSystem: String = "",
    val truckType: String = "",
    val carLocation: String = "",
    val carProvince: String = "",
    val zuowei: String = "",
    val carInfoType: String = "",
    val colleagueMode: String = "",
    val colleaguePrice: String = "",
    val externalBiddingPrice: String = "",
    val hallPrice: String = "",
    val priceType: String = "",
    val detectionReportId: Long = 0,
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
)
