package cn.valrorio.finance.pages.bookset.stat.liabilities

import cn.valrorio.common.components.PickerItem

// LiabilitiesDateOption 定义
internal data class LiabilitiesDateOption(
    /**
     * 展示名称
     */
    val label: String,
    /**
     * 服务端取值（年或年月）
     */
    val value: String,
    /**
     * 子节点
     */
    val children: List<LiabilitiesDateOption> = emptyList()
) {
    /**
     * 转为自定义的 PickerItem 结构
     */
    fun toPickerItem(): PickerItem = PickerItem(
        label = label,
        value = value,
        children = children.map { it.toPickerItem() }
    )
}
