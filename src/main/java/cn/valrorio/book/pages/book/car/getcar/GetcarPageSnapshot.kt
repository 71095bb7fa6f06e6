/*
 * Bundles route state, book data, channel name and id, and owner info into a single page snapshot.
 */
package cn.valrorio.book.pages.book.car.getcar

import cn.valrorio.common.models.CarOwnerInfo

data class GetcarPageSnapshot(
    val routeState: GetcarRouteState,
    val book: GetcarBookData,
    val getCarChannel: String,
    val getCarChannelId: Long,
    val carOwnerInfo: CarOwnerInfo
)
