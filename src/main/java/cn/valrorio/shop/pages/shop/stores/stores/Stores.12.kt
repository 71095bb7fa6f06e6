package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R
import kotlinx.coroutines.launch

@Composable
private fun StockContent(smoothList: SmoothPagedListDataSource<ShopCar>,
    requestPage: suspend (Int) -> SmoothPagedListPage<ShopCar>,
                 onPageLoaded: (Int, SmoothPagedListPage<ShopCar>) -> Unit, condition: StoreCondition,
                 searchText: String, selectedItems: List<StoreSelectedItem>,
                 loading: Boolean,//是否正在加载
                 showGoTop: Boolean,//显示返回顶部
                 listState: LazyListState, parentScrollState: ScrollState,
                 selectedScroll: ScrollState,//已选筛选标签的横向滚动
                 onSearchTextChange: (String) -> Unit,
                 onSearch: () -> Unit,
                 onClearSelected: () -> Unit, onRemoveSelected: (Int) -> Unit,
                 onBrandClick: () -> Unit, onCarportClick: () -> Unit,
                 onPriceClick: () -> Unit, onSortClick: () -> Unit,
                 onFilterClick: () -> Unit, onCarClick: (ShopCar) -> Unit,
                 fuzzyPriceType: Int,
                 pendingShakeKey: String,
                 navigationPressedKey: String,
                 returnShakeSignal: Long,
                 onShakeEnd: () -> Unit,
                 ) {
    val scope = rememberCoroutineScope()
    // Scroll gestures from the list go through this connection, so parentScrollState takes the
    // scroll before listState does. This matches the comment on the list's nestedScroll modifier.
    val nestedScrollConnection = rememberParentFirstNestedScroll(parentScrollState, listState)

    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(id = R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

                // 已选车型时显示“全部”
                if (condition.carport.isNotEmpty()) {
                    // The third argument is true for exactly one of "全部" and "车型". "全部" appears
                    // and gets true only while a carport is chosen, and "车型" gets true only when
                    // none is chosen.
                    SelectorItem("全部", onCarportClick,true)
                }

                // 车型
                SelectorItem("车型", onBrandClick,condition.carport.isEmpty(),)

                // 价格
                SelectorItem("价格", onPriceClick)

                // 排序
                SelectorItem("排序", onSortClick)

                // 筛选
                SelectorItem("筛选", onFilterClick)

                // Both onEnter and onKeyDown call onSearch, so either event starts a search.
                SearchInputBar(
                    value = searchText,
                    onValueChange = onSearchTextChange,
                    hint = "搜索",
                    onEnter = { onSearch() },
                    onKeyDown = { onSearch() }, modifier = Modifier.weight(1f).padding(start = 10.dp,end = 15.dp),
                )
            }

            HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
            if (selectedItems.isNotEmpty()) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(color = colorResource(id = R.color.color_F0F0F0))  ,
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 35dp end padding keeps the last tag from sitting under the 30dp clear
                    // button, which is laid over the row's right edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .horizontalScroll(selectedScroll)
                            .padding(end=35.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // 选中项列表
                        selectedItems.forEachIndexed { index, item ->
                            SelectedFilterTag(
                                item = item,
                                onRemove = { onRemoveSelected(index) }
                            )
                        }
                      // The trailing spacer leaves a 10dp gap after the last tag when the row is
                      // scrolled to its end.
                      Spacer(modifier = Modifier.width(10.dp))
                    }

                    // This box is declared after the tag row, so it is drawn on top of it. Its
                    // background matches the strip so that tags scrolling beneath it are hidden.
                    Box(modifier = Modifier.align(Alignment.CenterEnd).size(30.dp, 30.dp).background(colorResource(id = R.color.color_F0F0F0)).clickable(onClick = { onClearSelected() }), contentAlignment = Alignment.Center){
                        Image(
                            painter = painterResource(R.drawable.delete_old),
                            modifier = Modifier.size(14.dp),
                            contentDescription = null,
                        )
                    }


                }

            }


            // weight(1f) lets the list fill whatever height is left below the selector row, the
            // divider and the optional tag strip.
            SmoothPagedList(
                data = smoothList,
                requestNextPage = requestPage,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .nestedScroll(nestedScrollConnection)//父区优先消费滚动
                    .background(colorResource(R.color.color_FFFFFF)),
                listState = listState,
                enableRefresh = true,
                emptyMinHeight = 300.dp,
                skeletonItemHeight = 124.dp,
                showBottomRefreshText = true,
                enableLoadMore = true,
                onPageLoaded = onPageLoaded,
                skeletonType = SmoothPagedListSkeletonType.VEHICLE,
                refreshTextList = listOf("正在拼命拉取...","-- 没有更多了 --"),
                listFoot = {
                }, item = { index, car ->
                    val carCompose: @Composable () -> Unit = {
                        VehicleListItem(
                            vehicle = car,
                            index = index,
                            onClick = onCarClick,
                            fuzzyPriceType = fuzzyPriceType,
                            isNavigationPressedHighlight = navigationPressedKey == stockCarKey(car, index),
                        )
                    }
                    if (pendingShakeKey == stockCarKey(car, index)) {
                        // returnShakeSignal is handed through to ShakeItem, and onShakeEnd lets
                        // the caller clear pendingShakeKey once the shake is done.
                        ShakeItem(
                            modifier = Modifier.fillMaxWidth(),
                            shakeSignal = returnShakeSignal,
                            onEnd = onShakeEnd,
                        ) {
                            carCompose()
                        }
                    } else {
                        carCompose()
                    }
                },
                emptyContent = {
                    Box(modifier = Modifier.fillMaxSize().height(300.dp)  // 确保足够高度显示空状态
                    ,contentAlignment = Alignment.Center) {
                        // The same 300dp box shows EmptyView in both its loading and empty states,
                        // driven by the loading flag.
                        EmptyView(loading = loading)
                    }
                },
            )
        }

        // The 62dp bottom padding plus the navigation bar inset keeps the button above the system
        // bar.
        if (showGoTop) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 62.dp)
                    .navigationBarsPadding()
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        // The parent scroll and the list are reset in separate coroutines so both
                        // run at once. Because the parent consumes scroll first, resetting only
                        // the list would leave the header scrolled out of view.
                        scope.launch {
                            parentScrollState.scrollTo(0)
                        }
                        scope.launch {
                            listState.animateScrollToItem(0)
                        }
                    }
            )
        }
    }
}
