package cn.valrorio.discover.pages.discover.wholesale.published

/** 车辆数据：编号 id 与原始字段 raw。 */
data class PublishedCarRow(
    val id: Long = 0,
    val raw: Map<String, Any?> = emptyMap()
)
