/*
 * Pairs a user id, passed to UserIdRequest, with a product id string defaulting to empty.
 */
package cn.valrorio.common.models

data class CompanyCheckPayRequest(
    override var userId: Long = 0,
    var productId: String = ""
) : UserIdRequest(userId)
