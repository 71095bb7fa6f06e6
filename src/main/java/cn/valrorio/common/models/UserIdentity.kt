/*
 * Builds the identity status, info and contract from an untyped map, keeping defaults when the
 * input is not a map.
 */
package cn.valrorio.common.models

// 用户身份信息
data class UserIdentity(
    var status: String = "",
    var info: IdentityInfo? = IdentityInfo(),
    var contract: IdentityContract? = IdentityContract()
) {
    constructor(data: Any?) : this() {
        val map = data.asMap() ?: return

        status = map["status"].asString(this.status)
        
        // Each nested object is replaced only when its entry converts to a map; otherwise the
        // default instance stays.
        val infoData = map["info"].asMap()
        if (infoData != null) {
            info = IdentityInfo(infoData)
        }
        
        val contractData = map["contract"].asMap()
        if (contractData != null) {
            contract = IdentityContract(contractData)
        }
    }
}
