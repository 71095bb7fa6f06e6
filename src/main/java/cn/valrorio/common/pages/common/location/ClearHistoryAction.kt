/*
 * Wraps clearHistory as a no-argument callback, binding the context and history list state it
 * receives.
 */
package cn.valrorio.common.pages.common.location

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ClearHistoryAction(
    private val context: Context,
    private val oldKeywordList: MutableState<List<CommonLocationItem>>
) : () -> Unit {
    override fun invoke() {
        clearHistory(context, oldKeywordList)
    }
}
