/*
 * Immutable car record whose equals, hashCode and copy are generated from all seven constructor
 * properties.
 */
package cn.valrorio.common.services

data class CarServicesCarInfo(
    val carId: String,
    val carBrand: String,
    val carSeries: String,
    val carModel: String,
    val year: String,
    val guidePrice: Double,
    val logo: String,
)
