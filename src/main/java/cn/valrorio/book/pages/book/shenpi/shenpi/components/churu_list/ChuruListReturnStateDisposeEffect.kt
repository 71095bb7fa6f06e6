/*
 * Compose disposal hook that calls the supplied registration callback with null instead of a saver
 * function.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.DisposableEffectResult

class ChuruListReturnStateDisposeEffect(
    val onRegisterReturnStateSaver: ((() -> String)?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // 注销返回状态保存器
        onRegisterReturnStateSaver(null)
    }
}
