package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState

/**
 * Writing intValue recomposes readers of this state.
 */
private val bookManageCloseAcctRecordPageSetIntState: (MutableIntState, Int) -> Unit = { state, value ->
    state.intValue = value
}

/**
 * Nothing to release, but DisposableEffect still requires an onDispose result.
 */
private val bookManageCloseAcctRecordPageDisposableEffect: DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose { }
}
