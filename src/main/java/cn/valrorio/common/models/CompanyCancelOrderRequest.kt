/*
 * Holds a user id and order id, both zero by default; the user id is passed to UserIdRequest.
 */
package cn.valrorio.common.models

data class CompanyCancelOrderRequest(
    override var userId: Long = 0,
    var orderId: Long = 0
) : UserIdRequest(userId)
