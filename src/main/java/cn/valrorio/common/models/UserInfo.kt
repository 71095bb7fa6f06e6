package cn.valrorio.common.models

/**
 * 用户信息
 *
 * @property userId 用户id
 * @property phone 用户手机号
 * @property nickname 用户昵称
 * @property portraitUrl 用户图像地址
 * @property token token
 * @property sessionId 腾讯云IM sessionId
 * @property employeeId 员工id
 * @property identity 用户身份
 * @property wholesale 批发信息
 * @property vip VIP信息
 * @property vipStatus 当前VIP状态
 * @property finance 财务信息
 * @property invoice 发票信息
 * @property dyLiving 抖音直播中
 * @property ksLiving 快手直播中
 * @property dyStatus 抖音状态
 * @property ksStatus 快手状态
 * @property customizedDetection true为标记检测 false为随机检测
 * @property ignoreMsg 不处理消息
 * @property getContactsPermission 获取通讯录权限
 */
data class UserInfo(
        var userId: Long = 0,                       //用户id
        var phone: String = "",                     //用户手机号
        var contactPhone: String = "",              //用户备用联系方式
        var nickname: String = "",                  //用户昵称
        var portraitUrl: String = "",               //用户图像地址
        var token: String = "",                     //token
        var sessionId: String = "",                 //腾讯云IM sessionId
        var employeeId: Long = 0,                   //员工id
        var identity: UserIdentity = UserIdentity(),//用户身份
        var wholesale: UserWholesale = UserWholesale(),//批发信息
        var vip: UserVip = UserVip(),               //VIP信息
        var vipStatus: String = "",                 //当前VIP状态
        var finance: UserFinance = UserFinance(),   //财务信息
        var invoice: UserInvoice = UserInvoice(),   //发票信息
        var dyLiving: Boolean = false,              //抖音直播中
        var ksLiving: Boolean = false,              //快手直播中
        var wxLiving: Boolean = false,              //微信直播中
        var dyStatus: String = "",                  //抖音状态
        var ksStatus: String = "",                  //快手状态
        var customizedImg: Boolean = false,         //自定义图片
        var customizedDetection: Boolean = false,   //自定义检测
        var commandPwd: String = "",                //口令密码
        var openAudio: Boolean = true,              //语音播放
        var audioType: String = "",                 //play：播报机 motor：车儿福（小智能）
        var bigPic: Boolean = false,               //大图风格
        var qFormat: Boolean = false,                //报价格式
        var ignoreMsg: List<String> = listOf(),     //不处理消息
        var getContactsPermission: String = "",     //获取通讯录权限
        var hideTrade: Boolean = false,             //界面显示交易
        var chengxin: String = "5.0",               //诚信
        var fuwu: String = "5.0",                   //服务
        var kaopu: String = "5.0",                  //靠谱
        var funcLimit: Boolean = false,             //功能限制
        var tabbars: List<String> = listOf(),       //底部菜单
        var showFinance: Boolean = false            //是否显示资金流向
) {
    // Builds a UserInfo from a loosely typed value, typically a decoded map. If data is not a map,
    // every field keeps its constructor default.
    constructor(data: Any?) : this() {
        val map = asMap(data) ?: return
        // For scalar fields, the current default is passed as the fallback, so a missing key
        // leaves the default in place.
        userId = asLong(map["userId"], userId)
        phone = asString(map["phone"], phone)
        contactPhone = asString(map["contactPhone"], contactPhone)
        nickname = asString(map["nickname"], nickname)
        portraitUrl = asString(map["portraitUrl"], portraitUrl)
        // token and sessionId are only overwritten when the key is present, so an update payload
        // without them keeps the defaults rather than passing a missing entry to asString.
        if (map.containsKey("token")) token = asString(map["token"], token)
        if (map.containsKey("sessionId")) sessionId = asString(map["sessionId"], sessionId)
        employeeId = asLong(map["employeeId"], employeeId)
        // Nested objects are rebuilt only when their key exists. A present key with a null or
        // non-map value is still passed to the nested constructor.
        if (map.containsKey("identity")) identity = UserIdentity(map["identity"])
        if (map.containsKey("wholesale")) wholesale = UserWholesale(map["wholesale"])
        if (map.containsKey("vip")) vip = UserVip(map["vip"])
        if (map.containsKey("vipStatus")) vipStatus = asString(map["vipStatus"], vipStatus)
        if (map.containsKey("finance")) finance = UserFinance(map["finance"])
        if (map.containsKey("invoice")) invoice = UserInvoice(map["invoice"])
        dyLiving = asBoolean(map["dyLiving"], dyLiving)
        ksLiving = asBoolean(map["ksLiving"], ksLiving)
        wxLiving = asBoolean(map["wxLiving"], wxLiving)
        dyStatus = asString(map["dyStatus"], dyStatus)
        ksStatus = asString(map["ksStatus"], ksStatus)
        customizedImg = asBoolean(map["customizedImg"], customizedImg)//检测标记群时图片自定义 不随机
        customizedDetection = asBoolean(map["customizedDetection"], customizedDetection)//检测标记群时图片自定义 不随机
        // commandPwd is trimmed and takes no fallback. When the key is absent the field stays "",
        // but a present key always replaces it.
        if (map.containsKey("commandPwd")) commandPwd = asTrimmedString(map["commandPwd"])//口令密码
        openAudio = asBoolean(map["openAudio"], openAudio)
        audioType = asString(map["audioType"], audioType)
        bigPic = asBoolean(map["bigPic"], bigPic)
        qFormat = asBoolean(map["qFormat"], qFormat)
        // ignoreMsg and tabbars are assigned unconditionally with no fallback, so their values
        // come from asStringList even when the key is missing.
        ignoreMsg = asStringList(map["ignoreMsg"])
        getContactsPermission = asString(map["getContactsPermission"], getContactsPermission)
        hideTrade = asBoolean(map["hideTrade"], hideTrade)
        // The three rating fields default to "5.0" and keep it when asString falls back on a
        // missing or unusable entry.
        chengxin = asString(map["chengxin"], chengxin)
        fuwu = asString(map["fuwu"], fuwu)
        kaopu = asString(map["kaopu"], kaopu)
        funcLimit = asBoolean(map["funcLimit"], funcLimit)
        tabbars = asStringList(map["tabbars"])
        showFinance = asBoolean(map["showFinance"], showFinance)
    }
}
