/*
 * Pairs a label and color with the handler run on click.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.ui.graphics.Color

private data class BottomAction(
    val text: String,
    val color: Color,
    val onClick: () -> Unit
)
