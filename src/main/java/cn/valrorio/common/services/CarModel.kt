package cn.valrorio.common.services

/**
 * 车型信息数据类
 */
data class CarModel(
    val cheXingId: String,
    val carSystem: String,
    val cheXi: String? = null,                // 车系名称
    val cheXiId: String? = null,
    val price: String? = null,                // 价格（字符串类型）
    val zhidaojia: String? = null,            // 指导价
    val year: String? = null,                 // 年款
    val carMotor: String? = null,             // 发动机型号
    val carGearbox: String? = null,           // 变速箱类型
    val huanbaobiaozhun: String? = null,      // 环保标准
    val qudongfangshi: String? = null,        // 驱动方式
    val nengyuanleixing: String? = null,      // 能源类型
    val zuoweishu: String? = null,            // 座位数
    val huandian: String? = null,
    val drive: String? = null,
    val battery: String? = null,              // 电池信息
    val carInfo: Any? = null,                 // 车辆配置详细信息
    val horsepower: String? = null,           // 马力
    val driveType: String? = null,            // 驱动类型
    val trailerType: String? = null,          // 拖车类型
    val suspendType: String? = null,          // 避震类型
    val trailer: String? = null,              // 拖车
    val suspend: String? = null,              // 避震
    val fadongji: String? = null,             // 发动机
    val biansuqi: String? = null,             // 变速箱
    val pailiang: String? = null,             // 排量
    val cooldown: String? = null,             // 冷却方式
    val cylinder: String? = null,             // 气缸数
    val cartype: String? = null,              // 车型描述
    val rawData: Map<String, Any?> = emptyMap()
)
