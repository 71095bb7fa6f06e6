/*
 * Pairs a typed ShareCarSourceCar with the raw key-value payload kept alongside it.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.shop.services.ShareCarSourceCar

internal data class ShareCarBillDetailResult(
    val sourceCar: ShareCarSourceCar,
    val rawPayload: Map<String, Any?>,
)
