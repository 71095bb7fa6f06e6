package cn.valrorio.shop.pages.shop.car.details.components.info

/**
 * Immutable holder for one car listing's detail data. Every field has a default, so an instance
 * can be built with no arguments and any field absent from the source keeps its default: empty
 * string, 0L, false, or an empty InfoImageList or InfoUinfo. Callers must treat an empty string as
 * "not provided" rather than as a real value. Status, price type and yes/no flags are held as
 * strings, not numbers or booleans, so comparisons against codes such as "1" must be string
 * comparisons. Price and mileage fields carry formatted display text with units and are not parsed
 * here. Being a data class, equality and copy() cover every field, including the nested image
 * lists and seller info.
 */
data class InfoBill(

    val billId: Long = 0L, //车源编号
    val sbId: Long = 0L, //成交编号
    val carImg:InfoImageList = InfoImageList(), //车源图片列表
    val carVideo: String = "", //车源视频
    val saleStatus: String = "", //是否在售   1   状态： 1在售   2被下架   3已成交   4交易中
    val shopPrice :String = "", //商家报价，价格形式
    val externalBiddingPrice :String = "", //外部竞价价格，价格形式
    val hallShopPrice :String = "", //大厅商家报价
    val hallPrice:String = "", //大厅估报价（带小数点）
    val floorPrice:String = "", //保底价带小数点亿或W等亿|W形式
    val priceType:String = "",//报价方式   0可交易   1 保底   2 到店面议
    val hallPriceType:String = "", //大厅方式   0可交易   1 保底   2 到店面议
    val showDownPayment: String = "",//是否支持首付
    val firstPay: String = "",//首付价格
    val showMonthlyInstallment: String = "",//是否支持月供
    val monthMoney: String = "",//每月价格
    val month0:String = "",//期数
    val month1: String = "",//期数
    val month2: String = "",//期数
    val month3: String = "",//期数
    val stages: String = "",//分期平台

    val showNewprice: Boolean = false,//是否支持新车价
    val showZdj: Boolean = false,//是否支持真大件
    val billType: String = "",//车型类别
    val carType: String = "",//车型类别（详细）
    val carSystem: String = "",//车体系统
    val truckType: String = "",//卡车类型
    val firstLicenceDate: String = "",//上牌时间
    val vehicleMileage: String = "",//行驶里程 带公里 带万字的
    val energyType: String = "",//能源类型
    val environmentalStandard:String = "",//排放标准
    val batteryLife: String = "",//续航里程
    val driveMode: String = "",//驱动方式
    val annualInspection: String = "",//年检截至
    val compulsoryInsurance: String = "",//交强险
    val commercialInsurance: String = "",//商业（三者）险
    val huandian:String = "",//是否可以安排换电
    val showTransferTimes: Boolean = false,//是否展示过户次数
    val transferTimes: String = "",//过户次数
    val carLocation: String = "",//所在地
    val carProvince: String = "",//省份
    val location: String = "",//自定义位置信息
    val province: String = "",//自定义位置信息
    val useProperty: String = "",//使用性质
    val carColor: String = "",//外观颜色
    val zuowei: Long = 0L,//座位
    val carMotor: String = "",//发动机
    val carGearbox: String = "",//变速箱
    val motorGearbox: String = "",//马达变速箱
    val trailerType:String = "",//牵引车类型
    val suspendType:String = "",//悬挂类型
    val horsepower:String = "",//功率 匹
    val truckActuator:String = "",//卡车执行机构
    val tractionWeight:String = "",//牵引车吨位
    val ratedWeight:String = "",//卡车吨位
    val axlesNumber:String = "",//轴数 轮轴总数
    val truckMeasure:String = "",//卡车测量 预制车斗/轮轴距/鞍/牵
    val truckSeating:String = "",//卡车座位
    val keysCount:String = "",//钥匙
    val cartype:String = "",//是否是拖头
    val scrapDate:String = "",//强制报废日期


    val showCustomerMaintain: Boolean = false,//是否展示车辆保养记录
    val maintenance: String = "",

    val showCustomerMaintain2: Boolean = false,//是否展示车辆过户及理赔保险
    val claimSettlement: String = "",//理赔备注

    val showCustomerBattery: Boolean = false,//是否展示车辆电池检测报告
    val batteryReport: String = "",

    val showCustomerMileagerecord: Boolean = false,//是否展示里程记录
    val mileagerecord: String = "",

    val introduce: String = "", //车源备注

    val detectionReportId: Long = 0L, //检测报告编号

    val detectionReport: String = "", //检测报告

    val carId: String = "",//车源编号

    val isAccident: Boolean = false,//是否发生过事故

    val customizedImg: Boolean = false,//是否上传定制图

    val carConditionReportImg:InfoImageList = InfoImageList(),//车况报告

    val carStatusReportImg:InfoImageList = InfoImageList(),//行驶证图片

    val carFlawImg:InfoImageList = InfoImageList(),//瑕疵图片list对象

    val uinfo:InfoUinfo = InfoUinfo()//商家信息
)
