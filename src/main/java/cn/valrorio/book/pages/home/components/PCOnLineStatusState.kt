/*
 * Holds two Compose-observable flags, so composables that read them recompose whenever either one
 * changes.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PCOnLineStatusState {
    var initialized by mutableStateOf(false)
    var currentPcStatus by mutableStateOf(false)
}
