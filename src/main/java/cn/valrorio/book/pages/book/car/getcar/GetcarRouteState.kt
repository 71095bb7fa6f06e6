/*
 * Immutable state for the getcar route; every field has a default, so an empty instance can be
 * built and then updated through copy.
 */
package cn.valrorio.book.pages.book.car.getcar

import cn.valrorio.common.models.CarOwnerInfo

/**
 * hasOverviewAuthOverride and hasTarget are flags kept beside their values, and both default to
 * false.
 */
data class GetcarRouteState(
    val title: String = "",
    val billId: Long = 0L,
    val callbackId: String = "",
    val ifModify: Boolean = true,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
    val book: GetcarBookData = GetcarBookData(),
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val closed: Boolean = false,
    val getCarChannel: String = "",
    val getCarChannelId: Long = 0L,
    val carOwnerInfo: CarOwnerInfo = CarOwnerInfo(sex = "\u7537")
)
