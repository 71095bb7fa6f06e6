/*
 * Holds one VIP record's ids, day and count values, start and end times, status text and a nested
 * LoginVipPermission.
 */
package cn.valrorio.common.models

data class VipInfo(
    var vid: String = "",
    var vipDays: Int = 0,
    var vinCount: Int = 0,
    var startTime: String = "",
    var endTime: String = "",
    var body: String = "",
    var status: String = "",
    var icon: String = "",
    var permission: LoginVipPermission = LoginVipPermission(),
    var id: Int = 0,
    var nextVip: String = "") {
}
