package cn.valrorio.shop.pages.shop.car.sort.item

import cn.valrorio.common.models.ImageList

/**
 * 车辆详情封装
 */
data class SortBillItem(
    val sbId: Long = 0,	// 车辆详细id
    val billId: Long = 0,	// 车辆id
    val carImg: ImageList? = null,	// 车辆图片
    val carVideo: String = "",	// 车辆视频
    val billType: String = "",	// 车辆类型
    val carType: String = "",	// 车型类型(如果为小车)
    val truckType: String = "",	// 车类型(如果为卡车)
    val carSystem: String = "",	// 版本款型
    val firstLicenceDate: String = "",	// 初次上牌时间
    val vehicleMileage: String = "",	// 行驶里程
    val carMotor: String = "",	// 发动机
    val carGearbox: String = "",	// 变速箱
    val zuowei: Int = 0,	// 座位数
    val carInfoType: String = "",	// 车型类型
    val trailerType: String = "",	// 挂斗类型
    val suspendType: String = "",	// 悬架类型
    val axlesNumber: String = "",	// 轴数
    val truckSeating: String = "",	// 座位情况
    val truckActuator: String = "",	// 执行器
    val index: Int = 0, // 索引
)
