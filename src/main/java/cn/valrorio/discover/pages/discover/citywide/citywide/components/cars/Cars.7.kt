package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.CitywideCarItem
import kotlinx.coroutines.launch

@Composable
fun CitywideCars(
    isTop: Boolean = true,
    returnShakeTrigger: Long,
    onOpen: ((refreshToken: Any) -> Unit)? = null,
) {
    var carParam by remember { mutableStateOf(CitywideCarParam()) }
    // An empty string means no row. These keys are saveable and survive recreation, while
    // shakeFlag and shakeTime reset.
    var openKey by rememberSaveable { mutableStateOf("") }
    var pendingKey by rememberSaveable { mutableStateOf("") }
    var shakeActiveKey by rememberSaveable { mutableStateOf("") }
    var shakeFlag by remember { mutableStateOf(false) }
    var shakeTime by remember { mutableLongStateOf(0L) }

    // Keyed only on isTop, so the source survives changes to carParam; the param lambda reads
    // carParam at each fetch, so new filters apply on the next load without rebuilding the source.
    val dataSource =
        remember(isTop) {
            citywideCarsDataSource(
                pageSize = 8,
                param = {
                    val param = carParam
                    CitywideCarsApi.Params(location = param.location, kind = param.kind)
                },
                hotPreloadBatches = 3
            )
        }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    Refresher(
        onScrollToTop = {
            coroutineScope.launch {
                // scrollToItem suspends, so it runs in the composition-scoped coroutine.
                listState.scrollToItem(0)
            }
        },
    ) {
        SmoothPagedList(
            data = dataSource,
            onRefresh = ::refreshCitywideCars,
            modifier = Modifier.fillMaxSize(),
            listState = listState,
            refreshEnabled = true,
            refreshThreshold = 300.dp,
            refreshHintBottomMargin = 124.dp,
            refreshImeAware = true,
            skeletonThrottle = true,
            skeletonType = SmoothPagedListSkeletonType.VEHICLE,
            loadMore = ::loadMoreCitywideCars,
            emptyContent = { CitywideCarsEmpty() },
        ) { _, row ->
            val itemKey = row.stableKey()
            // At most one row shakes: the one whose stable key matches shakeActiveKey.
            val isShakePlaying = shakeActiveKey == itemKey
            CitywideReturnShakeItem(
                dedupeKey = itemKey,
                trigger = returnShakeTrigger,
                active = isShakePlaying,
                onShakeStart = {
                    // Only the row that is still the active one records the trigger.
                    if (shakeActiveKey == itemKey) {
                        shakeTime = returnShakeTrigger
                        shakeFlag = true
                    }
                },
                onShakeEnd = {
                    if (pendingKey == itemKey) {
                        // Cleared only if this row still owns the key, so a key set for another
                        // row in the meantime is kept.
                        pendingKey = ""
                    }
                    if (shakeActiveKey == itemKey) {
                        // Same ownership check as pendingKey; shakeFlag below is cleared whichever
                        // row ends.
                        shakeActiveKey = ""
                    }
                    shakeFlag = false
                },
            ) {
                val data = row.detail
                // The compact layout applies only when the location equals this exact literal.
                val isNationalLocation =
                    carParam.location == "全国"
                val isOpenActive =
                    openKey == itemKey

                CitywideCarItem(
                    data = data,
                    onClick = { openCar(row) },
                    compact = isNationalLocation,
                    noAnimate = isTop,
                    isActive = isOpenActive
                )
            }
        }
    }
}

@Composable
private fun CitywideReturnShakeItem(
    dedupeKey: String,
    trigger: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Positional order is trigger, active, dedupeKey.
    ReturnShakeBox(
        trigger,
        active,
        dedupeKey,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
        content = content
    )
}
