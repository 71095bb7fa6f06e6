package cn.valrorio.core.database.entities

/**
 * 用户基本信息
 */
data class UserEntity(
    var id: Long = 0L,
    val userId: Long = 0L,
    val phone: String = "",
    val nickName: String = "",
    val avatar: String = "",
    val token: String = "",
    val sessionId: String = "",
    val jsonData: String = "",

    // 实名认证状态
    val identityStatus: String = "未实名",
    val identityName: String = "",
    val identityIdCard: String = "",
    val identityEndTime: String = "",
    val identitySignature: String = "",
    val identitySex: String = "",

    // VIP 状态
    val vipStatus: String = "未开通",
    val vipIcon: String = "",
    val vipEndTime: String = "",

    // 功能状态
    val financeStatus: String = "未开通",
    val invoiceStatus: String = "未开通",
    val dyStatus: String = "未开通",
    val ksStatus: String = "未开通",

    val showFinance: Int = 1,
    val hideTrade: Int = 0,

    val phoneAttribution: String = "",
    val signature: String = "",

    val ksLiving: Int = 0,
    val dyLiving: Int = 0,

    // VIP 详情
    val vipBody: String = "",
    val vipVid: String = "",
    val vipDays: Int = 0,
    val bigPic: Int = 0,
    val qFormat: Int = 0,
    val funcLimit: Int = 0,
    val vipVinCount: Int = 0,
    val vipStartTime: String = "",
    val vipPermission: String = "",
    val vipId: Int = 0,
    val vipNextVip: String = "",

    // 排序
    val bookSort: String = "",
    val shopSort: String = ""
)
