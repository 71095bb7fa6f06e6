package cn.valrorio.discover.pages.discover.market.market.components.clue

/**
 * 线索条目 UI 模型。
 *
 * @property id 线索 id
 * @property brand 车辆品牌与车系
 * @property publisher 发布人信息
 * @property licensePlate 车牌
 * @property carAge 车龄
 * @property startDate 期望开始（上牌）
 * @property endDate 期望结束（上牌）
 * @property outsideColor 外观颜色
 * @property buyType 购买类型
 * @property publishDate 发布时间展示
 * @property remarks 备注
 * @property remainDays 剩余天数
 * @property msgs 服务消息
 * @property raw 原始字段
 */
data class ClueItemUi(
    val id: Long = 0L,
    val brand: List<ClueBrandUi> = emptyList(),
    val publisher: CluePublisherUi = CluePublisherUi(),
    val licensePlate: String = "",
    val carAge: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val outsideColor: List<String> = emptyList(),
    val buyType: String = "",
    val publishDate: String = "",
    val remarks: String = "",
    val remainDays: Int = 0,
    val msgs: List<ClueMessageUi> = emptyList(),
    val raw: Map<String, Any?> = emptyMap()
)
