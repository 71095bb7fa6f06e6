/*
 * Compose-observable state for the score statistics view: a load flag, a store id, the selected
 * sort label and the current ranking rows.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ScoreStatisticsState {
    var initialized by mutableStateOf(false)
    var storeId by mutableIntStateOf(0)
    var type by mutableStateOf("店铺分享次数排序")
    var list by mutableStateOf<List<ScoreRankItemModel>>(emptyList())
}
