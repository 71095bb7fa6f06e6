/*
 * Adds product id, price and version strings plus a default-constructed CorpInfo to the user id
 * passed to UserIdRequest.
 */
package cn.valrorio.common.models

data class CompanyUnifiedOrderRequest(
    override var userId: Long = 0,
    var productId: String = "",
    var price: String = "",
    var version: String = "",
    var info: CorpInfo = CorpInfo()
) : UserIdRequest(userId)
