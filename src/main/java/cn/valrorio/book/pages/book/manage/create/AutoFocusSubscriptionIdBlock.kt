/*
 * Builds a coroutine block that enables the name input and waits two frames. It then requests
 * focus and shows the soft keyboard only if the request succeeded.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal fun autoFocusSubscriptionIdBlock(
    keyboardController: SoftwareKeyboardController?,
    nameInputEnabled: MutableState<Boolean>,
    focusRequester: FocusRequester
): suspend CoroutineScope.() -> Unit =
    {
        nameInputEnabled.value = true
        // Let the enabled input settle for two frames before requesting focus
        withFrameNanos { }
        withFrameNanos { }
        val requested = runCatching { focusRequester.requestFocus() }.getOrDefault(false)
        if (requested) {
            // One more frame passes before the keyboard is shown. If requestFocus throws, it
            // counts as false, so the keyboard stays hidden.
            withFrameNanos { }
            keyboardController?.show()
        }
    }
