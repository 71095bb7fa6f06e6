/*
 * Pairs a userId with an orderId, both Long and defaulting to zero.
 */
package cn.valrorio.common.models

data class GetZhiboItemsParams (
    var userId: Long = 0,
    var orderId: Long = 0,
)
