/*
 * Holds the book, contract-type, template and navigation-callback state, and runs onApproval with
 * them from suspend code.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ApprovalNavigation(
    private val book: MutableState<DefaultBookContext>,
    private val contractType: MutableState<String>,
    private val templates: MutableState<List<DefaultContractTemplate>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    suspend fun invokeSuspend() {
                        // The State holder is passed, not its lambda, so whichever callback it
                        // holds when read is the one used.
                        onApproval(book, contractType, templates, latestOnNavigate)
    }
}
