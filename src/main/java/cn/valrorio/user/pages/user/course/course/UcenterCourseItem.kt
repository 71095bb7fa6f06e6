/*
 * Renders one row of a lazy course list: it looks up the item by index, marks it pressed when its
 * key matches the shared pressed key, and passes a remembered click handler to CourseListItem.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.UcenterCourseItem(
    index: Int,
    items: List<Map<String, Any?>>,
    textColor: Color,
    mutedColor: Color,
    cardBackground: Color,
    pressedBackground: Color,
    dividerColor: Color,
    navigationTransitionRequestId: MutableLongState,
    navigationPressedKey: MutableState<String>,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val item = items[index]
    // Only the row whose key equals navigationPressedKey shows as pressed.
    val pressed = navigationPressedKey.value == courseItemKey(item)
    // Remembering on the states, scope, callback and item keeps the same lambda across
    // recompositions until one of them changes, so CourseListItem receives a stable onClick.
    val handleClick = remember(
        navigationTransitionRequestId,
        navigationPressedKey,
        scope,
        onNavigate,
        item
    ) {
        {
            onItemClick(
                scope = scope,
                navigationTransitionRequestId = navigationTransitionRequestId,
                navigationPressedKey = navigationPressedKey,
                onNavigate = onNavigate,
                item = item
            )
        }
    }
    CourseListItem(
        item = item,
        textColor = textColor,
        mutedColor = mutedColor,
        cardBackground = cardBackground,
        pressedBackground = pressedBackground,
        dividerColor = dividerColor,
        isPressed = pressed,
        onClick = handleClick
    )
}
