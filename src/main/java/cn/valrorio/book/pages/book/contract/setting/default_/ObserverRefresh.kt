/*
 * Bundles the six page-state holders so that a lifecycle callback can hand them all to refreshAll
 * from suspend code.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState

// Reloads all page state when the lifecycle observer fires.
internal class ObserverRefresh(
    private val book: MutableState<DefaultBookContext>,
    private val names: MutableState<DefaultTemplateNames>,
    private val lookerLoaded: MutableState<Boolean>,
    private val looker: MutableState<List<String>>,
    private val contractType: MutableState<String>,
    private val templates: MutableState<List<DefaultContractTemplate>>
) {
    suspend fun invokeSuspend() {
                        // The last argument is always false here, so every refresh started from
                        // this class uses that same setting.
                        refreshAll(book, names, lookerLoaded, looker, contractType, templates, false)
    }
}
