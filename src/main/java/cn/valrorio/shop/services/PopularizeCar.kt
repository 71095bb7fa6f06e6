/*
 * Pairs a ShopCar with its popularize count and exposes the car's fields as read-only properties.
 * These read the wrapped car on each access and hold no state of their own. Because they are not
 * constructor parameters, they take no part in equals, hashCode, copy or toString, which use only
 * car and popularize.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.models.ShopCar

/**
 * A ShopCar together with its popularize count.
 */
data class PopularizeCar(
    val car: ShopCar = ShopCar(),
    val popularize: PopularizeCount = PopularizeCount()
) {
    // Convenience getters delegating to the wrapped car
    val sbId: Int get() = car.sbId
    val billId: Int get() = car.billId
    /**
     * carImg is typed Any?, so callers must check its runtime type before use.
     */
    val carImg: Any? get() = car.carImg
    val carVideo: String? get() = car.carVideo
    val billType: String? get() = car.billType
    val carType: String? get() = car.carType
    val truckType: String? get() = car.truckType
    val carSystem: String? get() = car.carSystem
    val firstLicenceDate: String? get() = car.firstLicenceDate
    val vehicleMileage: String? get() = car.vehicleMileage
    val carMotor: String? get() = car.carMotor
    val carGearbox: String? get() = car.carGearbox
    val zuowei: Int get() = car.zuowei
    val carLocation: String? get() = car.carLocation
    val shopPrice: String? get() = car.shopPrice
    val externalBiddingPrice: String? get() = car.externalBiddingPrice
    val hallShopPrice: String? get() = car.hallShopPrice
    val hallPrice: String? get() = car.hallPrice
    val priceType: Int get() = car.priceType
    val hallPriceType: Int get() = car.hallPriceType
    val carVIN: String? get() = car.carVIN
    val licenseNumber: String? get() = car.licenseNumber
    val carport: String? get() = car.carport
}
