package cn.valrorio.common.components

import kotlin.collections.AbstractList

/**
 * 独立具名类：无限循环列表
 *
 * 将 [source] 的 size 固定为 Int.MAX_VALUE，通过 `index % source.size` 实现无缝循环。
 */
internal class LoopingPickerItems(private val source: List<PickerItem>) :
    AbstractList<PickerItem>() {

    /**
     * A fixed huge size lets the picker scroll as if endless; never iterate the whole list.
     */
    override val size: Int = Int.MAX_VALUE

    /**
     * An empty source makes the modulo throw ArithmeticException.
     */
    override fun get(index: Int): PickerItem = source[index % source.size]
}
