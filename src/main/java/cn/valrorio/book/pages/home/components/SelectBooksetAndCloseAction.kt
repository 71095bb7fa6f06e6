/*
 * Builds a no-argument click handler that selects a bookset, may clear the main path stack and
 * then closes the drawer, all synchronously on the calling thread.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService

import kotlinx.coroutines.CoroutineScope

internal class SelectBooksetAndCloseAction(
    private val bookset: Bookset,
    private val clearMainPathStackOnSelect: Boolean,
    private val onClearMainPathStack: () -> Unit,
    private val showDrawer: Boolean,
    private val scope: CoroutineScope,
    private val isClosingByGesture: MutableState<Boolean>,
    private val isClosingByMaskClick: MutableState<Boolean>,
    private val drawerTranslate: Animatable<Float, AnimationVector1D>,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val drawerWidthPx: State<Float>,
) : () -> Unit {
    override fun invoke() {
        // No coroutine is started and nothing below depends on this call's result, so the clearing
        // and closing steps follow it directly.
        booksetManagerService.selectBookset(bookset.bsId)
        if (clearMainPathStackOnSelect) onClearMainPathStack()
        // closeDrawer is called from a non-suspend invoke, so it must be a plain function, and
        // scope is only handed through to it.
        closeDrawer(showDrawer, scope, isClosingByGesture, isClosingByMaskClick, drawerTranslate, onShowDrawerChange, drawerWidthPx)
    }
}
