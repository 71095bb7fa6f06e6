package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Encapsulates all mutable state for the book-tips section.
 *
 * Fields that are [MutableState] use Compose primitives; the rest are plain
 * properties that do not need recomposition tracking.
 */
class BookTipsState {
    /**
     * Starts false, and the other fields keep their defaults until something sets it.
     */
    var initialized by mutableStateOf(false)
    /**
     * Plain Long, not Compose state, so changing it never triggers recomposition; readers must not
     * expect the UI to react to it.
     */
    var refreshSequence = 0L
    var boundBookId by mutableStateOf(0L)
    var boundStatus by mutableStateOf("")
    var lastReloadSignal by mutableStateOf(0L)
    var tipsList by mutableStateOf<List<TipItem>>(emptyList())
    var expanded by mutableStateOf(false)
    var currentIndex by mutableIntStateOf(0)
}
