package cn.valrorio.common.components

/**
 * 能源/变速箱/排量三列选择的结果：名称、三列下标与排量数值。
 */
data class SelectThirdResult(
    val name: String = "",
    val value: List<Int> = listOf(0, 0, 0),
    val number: String = ""
) {
    val label: String get() = name
}
