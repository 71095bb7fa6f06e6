/*
 * Shows the citywide car list as a paged list with pull-to-refresh, and plays a return shake on at
 * most one row. A data source remembered per isTop reads the current filter at each fetch, and
 * SmoothPagedList draws it inside Refresher, whose scroll-to-top uses the same list state. Each
 * row is wrapped in CitywideReturnShakeItem keyed by the row's stable key. Three saveable string
 * keys name the row that is opened, pending or shaking, and the shake callbacks clear only the
 * keys their own row still holds.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.userService
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.preloadCitywideCarItemResources
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.toCitywideCarItemData
import cn.valrorio.discover.services.CitywideCarsResponse
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.services.asLong
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.getCitywideService
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.discover.services.toRequestMap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.CitywideCarItem
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.services.CitywideBrandItem
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString
import org.json.JSONObject
import org.json.JSONArray

/**
 * returnShakeTrigger goes to every row's shake wrapper. isTop both decides when the data source is
 * rebuilt and reaches each row as noAnimate.
 */
@Composable
fun CitywideCars(
    isTop: Boolean = true,
    returnShakeTrigger: Long,
    onOpen: ((refreshToken: Any) -> Unit)? = null,
) {
    // Plain remember, unlike the keys below, so after recreation the filter goes back to
    // CitywideCarParam's defaults.
    var carParam by remember { mutableStateOf(CitywideCarParam()) }
    // An empty string means no row. These keys are saveable and survive recreation, while
    // shakeFlag and shakeTime reset.
    var openKey by rememberSaveable { mutableStateOf("") }
    var pendingKey by rememberSaveable { mutableStateOf("") }
    var shakeActiveKey by rememberSaveable { mutableStateOf("") }
    // Set while the active row's shake runs, and cleared by whichever row's shake ends.
    var shakeFlag by remember { mutableStateOf(false) }
    // Holds the trigger value of the last shake that the active row started; it stays 0 until
    // then.
    var shakeTime by remember { mutableLongStateOf(0L) }

    // Keyed only on isTop, so the source survives changes to carParam; the param lambda reads
    // carParam at each fetch, so new filters apply on the next load without rebuilding the source.
    val dataSource =
        remember(isTop) {
            // The page size of 8 and the 3 hot preload batches are passed straight to
            // citywideCarsDataSource.
            citywideCarsDataSource(
                pageSize = 8,
                param = {
                    val param = carParam
                    CitywideCarsApi.Params(location = param.location, kind = param.kind)
                },
                hotPreloadBatches = 3
            )
        }
    // Used by both the list and Refresher's scroll-to-top, so the two act on one scroll position.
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
        // Refresh and load-more are top-level functions passed by reference. CitywideCarsEmpty is
        // the list's empty content, and each row is handed to the lambda below.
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
            // Every row receives the same trigger, but active is true only for the row whose key
            // equals shakeActiveKey. dedupeKey ties the wrapper to this row's stable key.
            CitywideReturnShakeItem(
                dedupeKey = itemKey,
                trigger = returnShakeTrigger,
                active = isShakePlaying,
                onShakeStart = {
                    // Only the row that is still the active one records the trigger.
                    if (shakeActiveKey == itemKey) {
                        // shakeTime records which trigger value the running shake belongs to.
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
                // The row's detail is the data that CitywideCarItem draws.
                val data = row.detail
                // The compact layout applies only when the location equals this exact literal.
                val isNationalLocation =
                    carParam.location == "全国"
                // openKey is saveable, so the row being opened keeps its active look even through
                // recreation.
                val isOpenActive =
                    openKey == itemKey

                // noAnimate follows isTop. A click passes the whole row to openCar, not only its
                // detail.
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
