/*
 * Immutable record for one downloadable image, unselected by default; since every field is a val,
 * changing the selection means making a copy.
 */
package cn.valrorio.book.pages.book.car.album.download

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal data class DownloadImageItem(
    val url: String,
    val sortIndex: Int,
    val orderIndex: Int,
    val selected: Boolean = false,
)
