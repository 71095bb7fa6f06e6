/*
 * Holds Compose-observable state for a book board: a first-load guard with its bound book id, text
 * content, and flags for visibility and expansion with an animation counter.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BookBoardState {
    // 首轮加载守卫
    var initialized by mutableStateOf(false)
    var boundBookId by mutableStateOf(0L)

    // 数据状态
    var content by mutableStateOf("")

    // 是否显示
    var show by mutableStateOf(false)
    var expanded by mutableStateOf(false)
    var expandAnimationToken by mutableIntStateOf(0)
}
