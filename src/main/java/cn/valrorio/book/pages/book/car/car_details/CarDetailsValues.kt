/*
 * Helpers for the car details page. They turn loosely typed values into trimmed text or maps, pick
 * parameter values by item name from the loaded groups, and resolve brand and series ids from
 * display names through carService lookups.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.carService

internal fun asText(value: Any?): String = value?.toString()?.trim().orEmpty()

@Suppress("UNCHECKED_CAST")
internal fun asRecord(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

/**
 * Each value goes through asText, and the first non-blank result wins. For example, (null, " ", "
 * A ") gives "A". The result is empty when nothing matches.
 */
internal fun firstText(vararg values: Any?): String =
    values.map(::asText).firstOrNull { it.isNotBlank() }.orEmpty()

internal fun buildParamGroups(car: CarDetailsCar, params: List<CarParamGroup>): List<CarParamGroup> =
    params.filter { it.contents.isNotEmpty() }

/**
 * All groups are flattened in order. The value comes from the first item whose name contains any
 * of the given names as a substring, or is empty if none match.
 */
internal fun paramValue(state: CarDetailsState, vararg names: String): String =
    state.params.flatMap { it.contents }
        .firstOrNull { item -> names.any { item.name.contains(it) } }
        ?.value.orEmpty()

internal fun headerPrice(state: CarDetailsState): String = paramValue(state, "指导价")

internal fun routeBrandSeriesParts(state: CarDetailsState): List<String> =
    state.car.carSystem.split(" ").filter { it.isNotBlank() }

/**
 * The brand name must match exactly. The result is empty when no brand in any returned group
 * matches.
 */
internal suspend fun findBrandIdByName(brand: String): String =
    carService.getCarBrands(0).flatMap { it.data }.firstOrNull { it.pinpai == brand }?.pinpaiId.orEmpty()

internal suspend fun findSeriesIdByName(brandId: String, series: String): String =
    carService.getCarSeries(brandId, 0).flatMap { it.seriesList }.firstOrNull { it.cheXi == series }?.cheXiId.orEmpty()
