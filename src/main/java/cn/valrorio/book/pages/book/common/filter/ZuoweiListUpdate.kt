/*
 * Adapts writeZuoweiList into a one-argument callback that hands over the whole new chip list on
 * each call.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：座位数列表更新
 */
internal class ZuoweiListUpdate(
    private val zuoweiListDelegate: MutableState<List<ChipItem>>,
) : (List<ChipItem>) -> Unit {
    override fun invoke(it: List<ChipItem>) {
        writeZuoweiList(zuoweiListDelegate, it)
    }
}
