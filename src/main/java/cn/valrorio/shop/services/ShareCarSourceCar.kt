package cn.valrorio.shop.services

import cn.valrorio.common.models.ImageList

/**
 * 车辆源详情
 */
data class ShareCarSourceCar(
    var carImg: ImageList? = null,

    var sbId: Long = 0,// 车系id
    var storeId: Long = 0,// 店id

    var carId: String = "",// 车型id

    var carType: String = "",//汽车类型
    var truckType: String = "",//卡车类型
    var billType: String = "",//购车方式
    var saleStatus: String = "",//销售状态

    var carSystem: String = "", //车系
    var carSystemEn: String = "",// 车系英文

    var shopPrice: Any? = "",//店价
    var externalBiddingPrice: Any? = "",//外部竞价 竞价 externalBiddingPrice
    var hallShopPrice: Any? = "",//成交价 hallShopPrice
    var hallPrice: Any? = "",//大厅售价
    var oldPrice: String = "",//原价
    var oldHallPrice: String = "",//原价售价

    var newCarPrice: Any? = "",//新车指导价
    var carTax: Any? = "",//购置税
    var zhidaojia: Any? = "",//指导价
    var showNewprice: Any? = false,//是否显示新车指导价
    var showZdj: Any? = false,//是否显示指导价
    var showDownPayment: Any? = false,// 是否显示首付
    var firstPay: Any? = "",// 首付
    var showMonthlyInstallment: Any? = false,// 是否显示月供
    var monthMoney: Any? = "",// 月供

    var firstLicenceDate: String = "",// 初登日期
    var vehicleMileage: String = "",// 行驶里程
    var mileage: String = "",

    var carMotor: String = "",// 发动机
    var fadongji: String = "", // 发动机
    var carGearbox: String = "", // 变速箱
    var biansuxiang: String = "",// 变速箱
    var motorGearbox: String = "", //  发动机变速箱
    var carColor: String = "",// 车辆颜色
    var energyType: String = "", // 能源类型
    var driveMode: String = "", //  驱动方式
    var environmentalStandard: String = "", // 环保标准
    var huanbaobiaozhun: String = "",
    var batteryLife: String = "", // 续航里程
    var compulsoryInsurance: String = "", // 强险到期日
    var annualInspection: String = "", // 年检到期日
    var carVIN: String = "", // 车架号
    var zuowei: Any? = "",//座位数

    var carNum: String = "",// 车牌号
    var carInfoType: String = "",// 车辆证照类型
    var shoufu: Any? = false,//是否支持首付

    var introduce: String = "",//车况描述

    var location: String = "", // 店位置
    var changkuangao: String = "", // 厢长 厢宽，厢高
    var config: ShareCarSourceCarConfig? = null, // 车辆配置
    var configList: List<String> = emptyList()
)
