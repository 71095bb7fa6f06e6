/*
 * Observable page state: each property is backed by Compose snapshot state, so composables that
 * read it recompose when it is reassigned.
 */
package cn.valrorio.discover.pages.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.discover.services.NewCarData

class DiscoverPageState {
    /**
     * DiscoverConfigState is immutable, so changes replace it whole.
     */
    var config by mutableStateOf(DiscoverConfigState())
    var pendingCount by mutableIntStateOf(0)
    var pendingCount2 by mutableIntStateOf(0)
    var newCar by mutableStateOf(NewCarData())
    var newCar2 by mutableStateOf(NewCarData())
    var lastCar by mutableStateOf(LastCarInfo())
    var pageId by mutableIntStateOf(0)
    var initialized by mutableStateOf(false)
    var loading by mutableStateOf(false)
    /**
     * Latest scroll offset, written together with the per-user scroll cache.
     */
    var scrollValue by mutableIntStateOf(0)
}
