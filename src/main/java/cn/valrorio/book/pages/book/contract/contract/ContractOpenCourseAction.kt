/*
 * Wraps openCourse as a no-argument callback, holding the coroutine scope and the State carrying
 * the latest navigate function.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ContractOpenCourseAction(
    private val scope: CoroutineScope,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        openCourse(scope, latestOnNavigate)
    }
}
