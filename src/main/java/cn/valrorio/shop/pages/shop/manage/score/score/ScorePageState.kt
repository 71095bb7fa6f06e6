/*
 * Holds Compose-observable state for the score page: a load flag, the shop, a root flag, three
 * score-item lists with a total score, and navigation and scroll-return bookkeeping. Each field is
 * backed by mutable state, so any write recomposes whatever reads it.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop

class ScorePageState {
    var initialized by mutableStateOf(false)
    var shop by mutableStateOf<Shop?>(null)
    var isRoot by mutableStateOf(false)
    var todays by mutableStateOf<List<ScoreItemModel>>(emptyList())
    var cars by mutableStateOf<List<ScoreItemModel>>(emptyList())
    var shops by mutableStateOf<List<ScoreItemModel>>(emptyList())
    var score by mutableDoubleStateOf(0.0)
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)
    var returnScrollValue by mutableStateOf(0)
    var hasPendingReturnScroll by mutableStateOf(false)
}
