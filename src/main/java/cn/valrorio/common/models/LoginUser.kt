/*
 * Holds the signed-in user's profile as one mutable data class, with account fields, feature flags
 * and nested detail objects for VIP, identity, finance, invoice and wholesale data.
 */
package cn.valrorio.common.models

/**
 * Every property has a default, so LoginUser() builds an empty user with zero IDs, blank strings,
 * false flags and an empty tab list. commandPwd is the only nullable property. A generated copy()
 * shares the nested objects and the list by reference rather than duplicating them.
 */
data class LoginUser(
    var userId: Long = 0,
    var nickname: String = "",
    var phone: String = "",
    var portraitUrl: String = "",
    var employeeId: Long = 0,
    var sessionId: String = "",
    var phoneAttribution: String = "", // 电话归属
    var signature: String = "",
    var ksStatus: String = "",
    var dyStatus: String = "",
    var ksLiving: Boolean = false,
    var dyLiving: Boolean = false,
    var wxLiving: Boolean = false,
    var isBuyTools: Boolean = false,   // 是否购买工具
    var audioType: String = "",
    var commandPwd: Any? = null,
    var bigPic: Boolean = false,
    var qFormat: Boolean = false,
    var customizedImg: Boolean = false, // 定制素材
    var customizedDetection: Boolean = false, // 定制察微
    var kaopu: String = "",
    var kaopu2: String = "",
    var chengxin: String = "",
    var chengxin2: String = "",
    var fuwu: String = "",
    var fuwu2: String = "",
    var contactPhone: String = "",
    var vipStatus: String = "",
    var funcLimit: Boolean = false,
    var getContactsPermission: String = "",
    var showFinance: Boolean = false,
    var hideTrade: Boolean = false,
    var vip: VipInfo = VipInfo(),
    var identity: LoginUserIdentityInfo = LoginUserIdentityInfo(),
    var finance: FinanceDetail = FinanceDetail(),
    var invoice: InvoiceDetail = InvoiceDetail(),
    var wholesale: WholesaleDetail = WholesaleDetail(),
    var tabbars: List<String> = emptyList()
)
