/*
 * Registers a composable's editing state with the prompt block service under an owner key, and
 * releases that owner when the composable leaves composition.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import cn.valrorio.common.services.getPromptBlockService

// Builds an owner id that stays the same across recompositions while the prefix is unchanged.
@Composable
fun rememberPromptBlockOwner(prefix: String): String = remember(prefix) {
    "$prefix#${System.identityHashCode(Any())}"
}

@Composable
fun PromptBlockEffect(
    owner: String,
    blocked: Boolean,
    reason: String = "页面编辑中"
) {
    // Keyed on owner alone, so a changed owner releases the previous one.
    DisposableEffect(owner) {
        onDispose { getPromptBlockService().releaseOwner(owner) }
    }

    // Resends the state whenever blocked or reason changes.
    LaunchedEffect(owner, blocked, reason) {
        getPromptBlockService().setEditing(owner, blocked, reason)
    }
}
