package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

// Parses "RRGGBB" or "AARRGGBB" (optional leading '#'); anything else yields Color.Unspecified.
private fun colorFromHexSoldBig(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    // Non-hex input returns Unspecified here before the length is checked.
    val raw = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // Six digits carry no alpha, so full opacity is ORed in: "FF0000" becomes 0xFFFF0000,
        // opaque red.
        6 -> Color(0xFF000000L or raw)
        // Eight digits already hold alpha in the top byte.
        8 -> Color(raw)
        else -> Color.Unspecified
    }
}

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun setBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    state.value = value
}

private fun setResourceBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    state.value = value
}

private fun setThumbnailBitmapState(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap?
) {
    state.value = value
}
