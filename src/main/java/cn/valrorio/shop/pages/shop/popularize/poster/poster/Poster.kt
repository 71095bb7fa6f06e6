package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.MINISHOP_POSTER_FAVORITE_CHANGED_EVENT
import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.models.minishopPosterSharedState
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.toJsonText
import cn.valrorio.shop.services.shopPosterService
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PREVIEW_ROUTE = "pages/shop/popularize/poster/preview/preview"
private const val TAKEPHOTO_ROUTE = "pages/shop/popularize/poster/takephoto/takephoto"

// The filter the poster list is asked for: every poster, as the share page asks; no piece names another.
private const val POSTER_FILTER = "全部"

// The selected category's background (CategoryContent's PosterRed): the red of the share page's selected type.
internal val PosterRed = Color(0xFFC40000)

/**
 * The shop's posters (the home poster strip's 更多海报): its poster categories on the left, their posters on the
 * right, one section a category. A tap opens the poster preview; a poster's menu favourites or hides it; 上传海报
 * opens the take-photo page, whose poster goes up through the edit-photo page.
 */
@Composable
fun ShopPopularizePosterPosterPage(
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val categoryList = remember { mutableStateOf(emptyList<ShopPosterCategory>()) }
    val loaded = remember { mutableStateOf(false) }
    val selectedCategoryIndex = remember { mutableIntStateOf(0) }
    val menuRequestSerial = remember { mutableIntStateOf(0) }
    val menuCategoryIndex = remember { mutableIntStateOf(-1) }
    val menuPosterIndex = remember { mutableIntStateOf(-1) }
    // The list's filter, and the change times that the menu, favourite and hide pieces hand over (nothing on this page
    // reads them: the list changes through the shared poster state).
    val filter = remember { mutableStateOf(POSTER_FILTER) }
    val latestSharedPosterChangedAt = remember { mutableLongStateOf(0L) }
    val lastPosterListChangedAt = remember { mutableLongStateOf(0L) }
    val leftListState = rememberLazyListState()
    val rightListState = rememberLazyListState()
    val sideBackground = colorResource(R.color.color_F0F0F0)
    val primaryText = colorResource(R.color.color_333333)
    val secondaryText = colorResource(R.color.color_8B8B8B)

    val reload: () -> Unit = {
        scope.launch {
            categoryList.value = loadPosterCategories(filter.value)
            loaded.value = true
        }
    }
    LaunchedEffect(Unit) { reload() }
    // No page in the tree sends this event yet; when one does, the list is read again.
    DisposableEffect(Unit) {
        FavoriteChangedSubscription(EventUtil.on(MINISHOP_POSTER_FAVORITE_CHANGED_EVENT) { reload() })
    }
    // The category whose section is at the top of the right list is the selected one.
    LaunchedEffect(rightListState) {
        snapshotFlow { rightListState.firstVisibleItemIndex }
            .collect(CategoryIndexCollector(leftListState, categoryList, selectedCategoryIndex))
    }

    val uploadClick = remember(onNavigate) {
        UploadPosterClickAction(onNavigate, menuRequestSerial, menuCategoryIndex, menuPosterIndex)
    }
    val posterClick = remember(onNavigate) {
        PosterClickAction(onNavigate, menuRequestSerial, menuCategoryIndex, menuPosterIndex, categoryList)
    }
    val menuClick = remember(scope) {
        MenuClickAction(
            scope, categoryList, menuCategoryIndex, menuPosterIndex, menuRequestSerial, filter, latestSharedPosterChangedAt,
            selectedCategoryIndex,
        )
    }
    val favoriteClick = remember(scope) {
        FavoritePosterAction(
            scope, categoryList, menuRequestSerial, menuCategoryIndex, menuPosterIndex, filter, latestSharedPosterChangedAt,
            selectedCategoryIndex, lastPosterListChangedAt,
        )
    }
    val hideClick = remember(scope) {
        HidePosterAction(
            scope, categoryList, menuRequestSerial, menuCategoryIndex, menuPosterIndex, filter, latestSharedPosterChangedAt,
            selectedCategoryIndex, lastPosterListChangedAt,
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        NavBar(
            title = "全部海报",
            rightText = "上传海报",
            onBackClick = onBack,
            onRightClick = uploadClick,
        )
        val categories = categoryList.value
        if (loaded.value && categories.isEmpty()) {
            Text(
                text = "暂无海报",
                modifier = Modifier.fillMaxWidth().padding(top = 100.dp),
                color = secondaryText,
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center,
            )
            return@Column
        }
        Row(modifier = Modifier.fillMaxSize()) {
            LazyColumn(state = leftListState, modifier = Modifier.width(90.dp).fillMaxHeight().background(sideBackground)) {
                val categoryContent = CategoryContent(
                    categories, sideBackground, scope, rightListState, leftListState, selectedCategoryIndex, menuRequestSerial,
                    menuCategoryIndex, menuPosterIndex, primaryText,
                )
                items(
                    count = categories.size,
                    key = CategoryKey({ index, category -> "${category.id}_$index" }, categories),
                    contentType = CategoryContentType(categories),
                ) { index -> categoryContent.invoke(this, index) }
                item(content = ComposableSingletonsPoster.spacerItem50)
            }
            LazyColumn(state = rightListState, modifier = Modifier.weight(1f).fillMaxHeight()) {
                items(
                    count = categories.size,
                    key = CategoryKey({ index, category -> "${category.id}_$index" }, categories),
                    contentType = CategoryContentType(categories),
                ) { categoryIndex ->
                    val category = categories[categoryIndex]
                    Column(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 12.dp)) {
                        Text(
                            text = displayCategoryName(category.name),
                            color = primaryText,
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        LazyRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            items(
                                count = category.list.size,
                                key = PosterKey({ index, poster -> "${(poster as ShopPosterItem).id}_$index" }, category.list),
                                contentType = PosterContentType(category.list),
                            ) { posterIndex ->
                                val poster = category.list[posterIndex]
                                Box(modifier = Modifier.padding(end = 10.dp).size(90.dp, 160.dp)) {
                                    AsyncImage(
                                        model = poster.icon,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(5.dp))
                                            .background(sideBackground)
                                            .clickable { posterClick(poster, categoryIndex, posterIndex) },
                                        contentScale = ContentScale.Crop,
                                    )
                                    Text(
                                        text = "更多",
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .background(Color(0x66000000), RoundedCornerShape(bottomStart = 5.dp, topEnd = 5.dp))
                                            .clickable { menuClick(categoryIndex, posterIndex) }
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                        color = Color.White,
                                        fontSize = displayService.getFontSize(11f).sp,
                                    )
                                    if (menuCategoryIndex.intValue == categoryIndex && menuPosterIndex.intValue == posterIndex) {
                                        Column(
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(top = 22.dp)
                                                .background(Color.White, RoundedCornerShape(4.dp)),
                                        ) {
                                            PosterMenuItem(if (poster.isFavorite) "取消收藏" else "收藏", primaryText) {
                                                favoriteClick(categoryIndex, posterIndex)
                                            }
                                            // 隐藏 is the service's hide, not its delete: not sticky.
                                            PosterMenuItem("隐藏", primaryText) { hideClick(categoryIndex, posterIndex, false) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                item(content = ComposableSingletonsPoster.spacerItem160)
            }
        }
    }
}

@Composable
private fun PosterMenuItem(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = color,
        fontSize = displayService.getFontSize(13f).sp,
    )
}

/**
 * The pieces pass every category name through this; none says what it changes, so the name is shown as the
 * server gives it, trimmed.
 */
internal fun displayCategoryName(name: String): String = name.trim()

/**
 * The shop's categories through the shared poster state, which gives each poster its type for the status calls
 * and keeps the 已收藏 category in step; hidden categories and posters are not shown.
 */
private suspend fun loadPosterCategories(filter: String): List<ShopPosterCategory> {
    val list = withContext(Dispatchers.IO) { shopPosterService.getPosters(filter, "") }
    minishopPosterSharedState.updateCategoryList(list.filter { !it.isHidden })
    return sharedCategories()
}

private fun sharedCategories(): List<ShopPosterCategory> =
    minishopPosterSharedState.getCategoryListCopy().map { category -> category.copy(list = category.list.filter { !it.isHidden }) }

internal fun hidePosterMenu(
    menuRequestSerial: MutableIntState,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
) {
    // A status request still running for a menu is dropped once the serial moves on.
    menuRequestSerial.intValue += 1
    menuCategoryIndex.intValue = -1
    menuPosterIndex.intValue = -1
}

/** Opens a poster's menu (a second tap closes it) with its favourite and hidden state read again from the server. */
// The filter, change times and selection are the page state that the action pieces hand over; no file says what they
// are for here, so they are not read.
internal fun onMenuClick(
    scope: CoroutineScope,
    categoryList: MutableState<List<ShopPosterCategory>>,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
    menuRequestSerial: MutableIntState,
    filter: MutableState<String>,
    latestSharedPosterChangedAt: MutableLongState,
    selectedCategoryIndex: MutableIntState,
    categoryIndex: Int,
    posterIndex: Int,
) {
    val category = categoryList.value.getOrNull(categoryIndex) ?: return
    val poster = category.list.getOrNull(posterIndex) ?: return
    if (menuCategoryIndex.intValue == categoryIndex && menuPosterIndex.intValue == posterIndex) {
        hidePosterMenu(menuRequestSerial, menuCategoryIndex, menuPosterIndex)
        return
    }
    val serial = menuRequestSerial.intValue + 1
    menuRequestSerial.intValue = serial
    scope.launch {
        val status = fetchPosterStatus(poster.id, poster.posterType)
        if (menuRequestSerial.intValue != serial) return@launch
        if (status != null && minishopPosterSharedState.syncPosterStatus(poster.id, status.isFavorite, status.isHidden, poster, category.name)) {
            categoryList.value = sharedCategories()
        }
        // The poster may have left this place (hidden meanwhile): then no menu opens.
        if (categoryList.value.getOrNull(categoryIndex)?.list?.getOrNull(posterIndex)?.id != poster.id) return@launch
        menuCategoryIndex.intValue = categoryIndex
        menuPosterIndex.intValue = posterIndex
    }
}

/** Favourites the poster, or takes the favourite back: the server answers its new state. */
// The filter, change times and selection are the page state that the action pieces hand over; no file says what they
// are for here, so they are not read.
internal fun favoritePoster(
    scope: CoroutineScope,
    categoryList: MutableState<List<ShopPosterCategory>>,
    menuRequestSerial: MutableIntState,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
    filter: MutableState<String>,
    latestSharedPosterChangedAt: MutableLongState,
    selectedCategoryIndex: MutableIntState,
    lastPosterListChangedAt: MutableLongState,
    categoryIndex: Int,
    posterIndex: Int,
) {
    val category = categoryList.value.getOrNull(categoryIndex) ?: return
    val poster = category.list.getOrNull(posterIndex) ?: return
    hidePosterMenu(menuRequestSerial, menuCategoryIndex, menuPosterIndex)
    scope.launch {
        val favorite = favoritePosterResult(poster.id, poster.posterType)
        if (favorite == null) {
            Uni.showFailToast("操作失败")
            return@launch
        }
        minishopPosterSharedState.syncPosterStatus(poster.id, favorite, poster.isHidden, poster, category.name)
        categoryList.value = sharedCategories()
        Uni.showSuccessToast(if (favorite) "已收藏" else "已取消收藏")
    }
}

/** Hides the poster (a sticky hide is the service's delete); it leaves the list. */
// The filter, change times and selection are the page state that the action pieces hand over; no file says what they
// are for here, so they are not read.
internal fun hidePoster(
    scope: CoroutineScope,
    categoryList: MutableState<List<ShopPosterCategory>>,
    menuRequestSerial: MutableIntState,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
    filter: MutableState<String>,
    latestSharedPosterChangedAt: MutableLongState,
    selectedCategoryIndex: MutableIntState,
    lastPosterListChangedAt: MutableLongState,
    categoryIndex: Int,
    posterIndex: Int,
    sticky: Boolean,
) {
    val category = categoryList.value.getOrNull(categoryIndex) ?: return
    val poster = category.list.getOrNull(posterIndex) ?: return
    hidePosterMenu(menuRequestSerial, menuCategoryIndex, menuPosterIndex)
    scope.launch {
        val message = hidePosterResultMessage(poster.id, poster.posterType, sticky)
        if (message.isBlank()) {
            Uni.showFailToast("操作失败")
            return@launch
        }
        minishopPosterSharedState.syncPosterStatus(poster.id, poster.isFavorite, true, poster, category.name)
        categoryList.value = sharedCategories()
        Uni.showSuccessToast(message)
    }
}

/** Opens the preview with the poster's category to page through, as the home poster strip does. */
internal fun onPosterClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    menuRequestSerial: MutableIntState,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
    categoryList: MutableState<List<ShopPosterCategory>>,
    item: ShopPosterItem,
    categoryIndex: Int,
    posterIndex: Int,
) {
    hidePosterMenu(menuRequestSerial, menuCategoryIndex, menuPosterIndex)
    val posters = categoryList.value.getOrNull(categoryIndex)?.list.orEmpty()
    onNavigate(
        PREVIEW_ROUTE,
        mapOf("poster" to item.toJsonText(), "posters" to posters.toJsonText(), "index" to posterIndex, "type" to item.posterType),
    )
}

/** The take-photo page of the home poster strip, for the current shop. */
internal fun onUploadPosterClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    menuRequestSerial: MutableIntState,
    menuCategoryIndex: MutableIntState,
    menuPosterIndex: MutableIntState,
) {
    hidePosterMenu(menuRequestSerial, menuCategoryIndex, menuPosterIndex)
    onNavigate(TAKEPHOTO_ROUTE, mapOf("storeId" to shopService.getStoreId()))
}
