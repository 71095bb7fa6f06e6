package cn.valrorio.book.pages.book.car.detection.thirdparty

/** PDF 信息结构。 */
internal data class ThirdpartyPdf(
    val name: String = "img",
    val value: List<String> = emptyList(),
    val status: String = "",
) {
    /** 返回归一化后的 PDF 结构：空名称与空状态取缺省值，值去空白、去空、去重。 */
    fun normalized(): ThirdpartyPdf =
        copy(
            name = name.ifBlank { "img" },
            value = value.map(String::trim).filter(String::isNotBlank).distinct(),
            status = status.ifBlank { "非" },
        )

    /** 转换为 name、value、status 字段映射。 */
    fun toPayload(): Map<String, Any?> =
        mapOf(
            "name" to name,
            "value" to value,
            "status" to status,
        )
}
