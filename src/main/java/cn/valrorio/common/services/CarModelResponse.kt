package cn.valrorio.common.services

/**
 * 车型详情响应
 */
data class CarModelResponse(
    val all: List<CarModelGroup> = emptyList(),
    val motor: List<MotorParam> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val drive: List<String> = emptyList(),
    val battery: List<String> = emptyList(),
    val horsepower: List<String> = emptyList(),
    val trailer: List<String> = emptyList(),
    val suspend: List<String> = emptyList(),
    val fadongji: List<String> = emptyList(),
    val pailiang: List<String> = emptyList(),
    val rawData: Map<String, Any?> = emptyMap()
)
