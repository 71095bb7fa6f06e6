/*
 * Keeps a new name with the book, contract-type and names state, and runs nameChange with them
 * from suspend code.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState

internal class NameChange(
    private val nextName: String,
    private val book: MutableState<DefaultBookContext>,
    private val contractType: MutableState<String>,
    private val names: MutableState<DefaultTemplateNames>
) {
    suspend fun invokeSuspend() {
                    // nextName is passed last here, although it is declared first in the
                    // constructor.
                    nameChange(book, contractType, names, nextName)
    }
}
