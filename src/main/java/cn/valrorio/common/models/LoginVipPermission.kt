/*
 * Mutable permission holder with string fields plus three integer counts, all defaulting to empty
 * or zero, so it needs no constructor arguments.
 */
package cn.valrorio.common.models

data class LoginVipPermission(
    var conditionPhotos: String = "",
    var pcPort: String = "",
    var exportBill: String = "",
    var myService: String = "",
    var bookMembers: Int = 0,
    var carPhotos: String = "",
    var credentialsPhotos: String = "",
    var approve: String = "",
    var manageCount: Int = 0,
    var importBill: String = "",
    var shopMembers: Int = 0
)
