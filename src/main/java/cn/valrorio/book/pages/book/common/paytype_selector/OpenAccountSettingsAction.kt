/*
 * Bundles the scope, opening flag, logger, book state and navigation callback holder into one
 * object that can be passed wherever a () -> Unit is expected; each invoke makes one
 * openAccountSettings call with them.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 对 openAccountSettings 的函数引用，调用时转发全部捕获的状态。
 */
internal class OpenAccountSettingsAction(
    private val scope: CoroutineScope,
    private val openingAccountSettings: MutableState<Boolean>,
    private val logger: Logger,
    private val book: MutableState<PaytypeBook>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    override fun invoke() {
        // The State holders themselves are passed, not their values, so anything
        // openAccountSettings reads from them is current at call time.
        openAccountSettings(scope, openingAccountSettings, logger, book, latestOnNavigate)
    }
}
