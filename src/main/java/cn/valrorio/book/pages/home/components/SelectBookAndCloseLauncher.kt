/*
 * Builds a no-argument click handler that selects a book in a coroutine and, only if the selection
 * succeeds, may clear the main path stack and then closes the drawer.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectBookAndCloseLauncher(
    private val scope: CoroutineScope,
    private val book: Book,
    private val clearMainPathStackOnSelect: Boolean,
    private val onClearMainPathStack: () -> Unit,
    private val showDrawer: Boolean,
    private val isClosingByGesture: MutableState<Boolean>,
    private val isClosingByMaskClick: MutableState<Boolean>,
    private val drawerTranslate: Animatable<Float, AnimationVector1D>,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val drawerWidthPx: State<Float>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the selection and the closing run later in scope, which is also
        // passed on to closeDrawer.
        scope.launch {
            // A false result ends the coroutine and leaves the path stack and the drawer
            // untouched.
            if (!bookManagerService.selectBook(book.bookId)) return@launch
            if (clearMainPathStackOnSelect) onClearMainPathStack()
            closeDrawer(showDrawer, scope, isClosingByGesture, isClosingByMaskClick, drawerTranslate, onShowDrawerChange, drawerWidthPx)
        }
    }
}
