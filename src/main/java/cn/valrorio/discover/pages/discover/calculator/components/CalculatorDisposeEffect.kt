/*
 * Acts as the cleanup object a DisposableEffect returns, so dispose runs when the effect leaves
 * composition or its keys change.
 */
package cn.valrorio.discover.pages.discover.calculator.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import cn.valrorio.common.utils.StorageUtil

/** 离开计算器页时取消键盘触摸锁定，并持久化最新公式。 */
class CalculatorDisposeEffect(
    private val onKeyboardTouchLockChange: (Boolean) -> Unit,
    private val latestFormula: State<String>,
    private val storage: StorageUtil,
) : DisposableEffectResult {
    override fun dispose() {

        onKeyboardTouchLockChange(false)
        // The State is read at dispose time, so the saved formula is the latest one and not the
        // value from when the effect started.
        persistFormula(storage, latestFormula.value)
    }
}
