/*
 * Holds one vehicle listing as an immutable value: identifiers, media, specifications, several
 * prices with their type codes, per-platform live-streaming flags with reasons, and list display
 * marks. Every property has a default, so a listing can be built from only the fields known, and
 * the generated copy() makes changed versions.
 */
package cn.valrorio.common.models

/**
 * Equality and hashCode cover all constructor properties, including click, so a copy with click
 * toggled is not equal to the original. canLive and canJuLiangLive default to true while the other
 * flags default to false, so a listing built without them counts as able to go live. carImg and
 * showDownPayment are typed Any?, so readers must check their type before use.
 */
data class ShopCar(
    val sbId: Int = 0,
    val carId: String = "",
    val carImg: Any? = null,
    val carVideo: String = "",
    val billType: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val carSystemEn: String = "",
    val firstLicenceDate: String = "",//首次上牌时间
    val vehicleMileage: String = "",//里程
    val carMotor: String = "",//发动机型号
    val carGearbox: String = "",//变速箱
    val motorGearbox: String = "",//动力变速箱
    val zuowei: Int = 0,
    val carLocation: String = "",
    val shopPrice: String = "",//拍卖价格
    val externalBiddingPrice: String = "",//对外竞拍价格
    val hallShopPrice: String = "",//展厅价格
    val hallPrice: String = "",//展厅售价
    val showDownPayment: Any? = null,//首付起
    val firstPay: String = "",//首付比例
    val priceType: Int = 0,//0面议 1元起拍 2元买即得
    val hallPriceType: Int = 0,//展厅 0面议 1买即得
    val floorPrice: String = "",//降价金额
    val dyLive: Boolean = false,//抖音是否直播
    val ksLive: Boolean = false,//快手是否直播
    val wxLive: Boolean = false,//微信是否直播
    val dyReason: String = "",//抖音屏蔽原因
    val ksReason: String = "",//快手屏蔽原因
    val canLive: Boolean = true,//能否直播，未实名时清除
    val liveReason: String = "",//不能直播的原因
    val canJuLiangLive: Boolean = true,//能否快手直播
    val juLiangLiveReason: String = "",//不能快手直播的原因
    val carVIN: String = "",//vin
    val licenseNumber: String = "",//车牌号
    val carport: String = "",
    val carInfoType: String = "",
    val configList: List<String> = listOf(),
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "",
    val truckSeating: String = "",
    val truckActuator: String = "",
    val billId: Int = 0,
    //控制radiobutton样式
    val click: Boolean = false,
    //意向金标签
    val depositLabel: String = "",
    //打标
    val isNew: Boolean = false,
    //意向金
    val isEarnestMoney: Boolean = false,
    val detectionReportId: Int = 0,
    val saleStatus: String = "",//出售状态
)
