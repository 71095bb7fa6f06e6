/*
 * Renders a screen listing the user's own books and the other non-market shops, each with a toggle
 * that turns syncing into the current shop on or off. On first composition loadData reads the
 * current shop, builds both lists from the book and shop services, then asks the server which
 * entries already sync and patches their sync flags. Toggle taps go through toggleSync, which
 * posts the change, flips the local flag and, when a book is switched on, checks its cars and may
 * offer to copy them all through syncAllBookCars. Row taps open share routes, and the channelAs
 * helpers coerce loosely typed server JSON.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route opened by onBookClick with type "添加" and the tapped bookId.
 */
private const val SHARE_BILLS_ROUTE = "pages/book/car/share/bills/bills/bills"
/**
 * Route opened by onShopClick with type "添加" and the tapped storeId.
 */
private const val SHARE_STOCK_ROUTE = "pages/shop/car/share/stock/stock"

/**
 * Shared by the "添加" label and its icon in ChannelActions.
 */
private val ChannelRed = Color(0xFFC40000)

/**
 * Hosts all screen state and the suspend loaders as local functions, so they read and write the
 * remembered state directly and must run on the composition's scope.
 */
@Composable
fun ShopManageChannelPage(
    @Suppress("UNUSED_PARAMETER") params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageChannelPage") }
    val scope = rememberCoroutineScope()
    // Stays 0 until loadData resolves the current shop; the network helpers return early while it
    // is not positive.
    var storeId by remember { mutableStateOf(0L) }
    var shopName by remember { mutableStateOf("") }
    // Book entries, with group books (admin or partner role) ordered before the rest.
    var channelList by remember { mutableStateOf<List<ChannelBookItem>>(emptyList()) }
    // Shop entries excluding the current shop and market shops.
    var channelList2 by remember { mutableStateOf<List<ChannelShopItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds "syncType-syncId" of the toggle request in flight, or empty when idle; toggleSync uses
    // it to refuse overlapping requests.
    var operatingKey by remember { mutableStateOf("") }

    // Reads storeId from state, so it must run after loadData has assigned it.
    suspend fun loadSyncStatus(syncType: String) {
        val userId = getUserService().runtimeUserId
        val currentStoreId = storeId
        if (userId <= 0L || currentStoreId <= 0L) return
        runCatching {
            getHttpManager().post<Map<String, Any?>>(
                "stores/get/syncStatus",
                mapOf("userId" to userId, "storeId" to currentStoreId, "syncType" to syncType)
            )
        }.onSuccess { response ->
            if (channelResponseCode(response) == 200) {
                // Collects syncId from each returned item; a missing or unparsable id becomes 0
                // through channelAsLong's default.
                val syncIds = channelAsMapList(response["data"]).map { item ->
                    channelAsLong(item["syncId"])
                }.toSet()
                // Every list entry is recomputed, so an entry absent from the server set is reset
                // to false, not left as it was.
                if (syncType == "账本") {
                    channelList = channelList.map { item ->
                        item.copy(sync = item.bookId in syncIds)
                    }
                } else {
                    channelList2 = channelList2.map { item ->
                        item.copy(sync = item.storeId in syncIds)
                    }
                }
            }
        }.onFailure { error ->
            logger.error("[Channel] getSyncStatus error", error.message.orEmpty())
        }
    }

    // Keeps only books owned by the runtime user whose type is not "总览账本"; within each group the
    // service order is preserved.
    suspend fun initBooks(): List<ChannelBookItem> {
        val userId = getUserService().runtimeUserId
        val groupBooks = mutableListOf<ChannelBookItem>()
        val inactiveGroupBooks = mutableListOf<ChannelBookItem>()
        getBookService().getBooks().forEach { book ->
            if (book.userId == userId && book.bookType != "总览账本") {
                // Only admin or partner books get show = true, which enables their toggle and
                // tap-through; the others keep an explanatory info string that is toasted instead.
                val isGroup = book.bookRole == "管理员" || book.bookRole == "合伙人"
                val item = ChannelBookItem(
                    bookId = book.bookId,
                    name = book.bookName,
                    role = book.bookRole,
                    roleName = book.roleName,
                    managerRole = book.managerRole,
                    sync = false,
                    show = isGroup,
                    info = if (isGroup) "您是此账本的${if (book.bookRole == "管理员") "创建人" else "合伙人"}" else "仅合伙人身份可添加此账本内车辆"
                )
                if (isGroup) groupBooks.add(item) else inactiveGroupBooks.add(item)
            }
        }
        // Example: service order [member A, admin B, partner C] yields [B, C, A].
        return groupBooks + inactiveGroupBooks
    }

    // Compares storeId as Long against currentStoreId; all returned shops start with sync = false
    // and show = true.
    suspend fun initShops(currentStoreId: Long): List<ChannelShopItem> {
        return getShopService().getShopList()
            .filter { it.storeId.toLong() != currentStoreId && !it.market }
            .map { store ->
                ChannelShopItem(
                    storeId = store.storeId.toLong(),
                    name = store.storeName,
                    portrait = store.storePortrait,
                    info = store.storeNumber,
                    role = store.storeRole,
                    sync = false,
                    show = true
                )
            }
    }

    // Order matters: storeId must be set before the lists are built and the sync status is read,
    // because both steps depend on it.
    suspend fun loadData() {
        loading = true
        try {
            val currentStore = getShopService().getCurrentShop()
            // Falls back to the service's stored id when there is no current shop object; shopName
            // then stays empty.
            val currentShopId = currentStore?.storeId?.toLong() ?: getShopService().getStoreId()
            storeId = currentShopId
            shopName = currentStore?.storeName.orEmpty()
            channelList = initBooks()
            channelList2 = initShops(currentShopId)
            // The two status calls run one after the other, each replacing only its own list.
            loadSyncStatus("账本")
            loadSyncStatus("微店")
        } catch (error: Throwable) {
            // Rethrows cancellation so leaving the screen stops the load instead of showing a
            // failure toast.
            if (error is CancellationException) throw error
            logger.error("[Channel] loadData error", error.message.orEmpty())
            Uni.showFailToast("加载失败，请稍后再试")
        }
        // Reached after success or a non-cancellation failure, so the empty-state check can show.
        loading = false
    }

    // A non-200 answer from the check endpoint is what triggers the prompt; a 200 answer shows
    // nothing.
    suspend fun checkBookCars(item: ChannelBookItem) {
        val userId = getUserService().runtimeUserId
        val currentStoreId = storeId
        if (userId <= 0L || currentStoreId <= 0L) return
        runCatching {
            getHttpManager().post<Map<String, Any?>>(
                "stores/check/syncCars",
                mapOf("userId" to userId, "storeId" to currentStoreId, "bookId" to item.bookId)
            )
        }.onSuccess { response ->
            if (channelResponseCode(response) != 200) {
                // The modal names the current shop; confirming starts syncAllBookCars in a new
                // coroutine, reading storeId at that moment.
                Uni.showModal(
                    "提示",
                    "是否需要把该账本里的车辆全部同步到【${shopName}】店铺？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "全部同步",
                    success = { result ->
                        if (result.confirm) {
                            scope.launch { syncAllBookCars(item, storeId, logger) }
                        }
                    }
                )
            }
        }.onFailure { error ->
            logger.error("[Channel] check sync cars error", error.message.orEmpty())
        }
    }

    // Entries with show = false only toast their info text and send nothing.
    fun toggleSync(syncId: Long, syncType: String, show: Boolean, info: String) {
        if (!show) {
            Uni.showToast(info)
            return
        }
        val userId = getUserService().runtimeUserId
        val currentStoreId = storeId
        // Example key for book 42 is "账本-42".
        if (userId <= 0L || currentStoreId <= 0L || syncId <= 0L) return
        val operateKey = "$syncType-$syncId"
        // Only one sync toggle may be in flight at a time
        if (operatingKey.isNotEmpty()) return
        operatingKey = operateKey
        Uni.showLoading("请稍后")
        scope.launch {
            runCatching {
                getHttpManager().post<Map<String, Any?>>(
                    "stores/modify/syncStatus",
                    mapOf("userId" to userId, "storeId" to currentStoreId, "syncType" to syncType, "syncId" to syncId)
                )
            }.onSuccess { response ->
                if (channelResponseCode(response) == 200) {
                    // Set inside the map from the matched entry's previous flag; if no entry
                    // matches syncId it stays false and the "off" toast is shown.
                    var openShare = false
                    if (syncType == "账本") {
                        channelList = channelList.map { book ->
                            if (book.bookId == syncId) {
                                openShare = !book.sync
                                book.copy(sync = openShare)
                            } else {
                                book
                            }
                        }
                    } else {
                        channelList2 = channelList2.map { shop ->
                            if (shop.storeId == syncId) {
                                openShare = !shop.sync
                                shop.copy(sync = openShare)
                            } else {
                                shop
                            }
                        }
                    }
                    Uni.showSuccessToast(if (openShare) "已开启同步" else "已关闭同步")
                    if (openShare && syncType == "账本") {
                        // Reads back the list just assigned, so latest carries the new sync =
                        // true.
                        val latest = channelList.firstOrNull { it.bookId == syncId }
                        if (latest != null) {
                            // Runs inside the launched coroutine, so the loading dialog and
                            // operatingKey stay in place through this wait and the car check.
                            delay(1000)
                            checkBookCars(latest)
                        }
                    }
                } else {
                    // Server message, or "操作失败" when msg is blank.
                    Uni.showModal("提示", channelResponseMsg(response, "操作失败"), showCancel = true, cancelText = "取消", confirmText = "确定")
                }
            }.onFailure { error ->
                logger.error("[Channel] onSyncCarClick error", error.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            }
            // Runs after either outcome, releasing the single-request lock for the next toggle.
            Uni.hideLoading()
            operatingKey = ""
        }
    }

    // Unit key runs the load once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadData()
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "同步车辆",
            onBackClick = onBack
        )

        // Once loading ends with no books, the empty view replaces the whole list, shops included.
        if (!loading && channelList.isEmpty()) {
            EmptyBooks()
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // Section headers appear only when their list has entries; row keys carry a
                // "book-" or "shop-" prefix so a book and a shop sharing an id stay distinct.
                if (channelList.isNotEmpty()) {
                    item {
                        ChannelSectionTitle("[我管理的账本]")
                    }
                }
                items(channelList, key = { "book-${it.bookId}" }) { item ->
                    ChannelBookRow(
                        item = item,
                        onToggle = { toggleSync(item.bookId, "账本", item.show, item.info) },
                        onClick = { onBookClick(onNavigate, item) }
                    )
                }
                if (channelList2.isNotEmpty()) {
                    item {
                        ChannelSectionTitle("[我管理的微店]")
                    }
                }
                items(channelList2, key = { "shop-${it.storeId}" }) { item ->
                    ChannelShopRow(
                        item = item,
                        onToggle = { toggleSync(item.storeId, "微店", item.show, item.info) },
                        onClick = { onShopClick(onNavigate, item) }
                    )
                }
                // This footer is always appended, even when both lists are empty.
                item {
                    ChannelSectionTitle("[-- 只有创建人或合伙人可编辑以下账本--]")
                }
            }
        }
    }
}

/**
 * The 100dp bottom padding lifts the centred text above the middle of the screen.
 */
@Composable
private fun EmptyBooks() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "暂无账本",
            modifier = Modifier.padding(bottom = 100.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(17.0F).sp
        )
    }
}

/**
 * Font sizes here and below go through getDisplayService().getFontSize rather than raw sp values.
 */
@Composable
internal fun ChannelSectionTitle(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp, top = 7.5.dp, end = 0.dp, bottom = 7.5.dp),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(15.0F).sp
        )
    }
}

/**
 * The toggle area is rendered only for entries with show = true.
 */
@Composable
internal fun ChannelBookRow(
    item: ChannelBookItem,
    onToggle: () -> Unit,
    onClick: () -> Unit
) {
    ChannelRowContainer(onClick = onClick) {
        Column(
            modifier = Modifier
                .padding(start = 15.dp)
                .heightIn(min = 60.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                modifier = Modifier.width(190.dp),
                color = colorResource(R.color.color_272727),
                fontSize = getDisplayService().getFontSize(16.0F).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Admins, partners and entries with managerRole get a role badge image; others get
                // their plain roleName text.
                if (item.managerRole || item.role == "管理员" || item.role == "合伙人") {
                    Image(
                        painter = painterResource(bookRoleRes(item)),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 1.dp, end = 10.dp, bottom = 1.dp)
                            .size(width = 54.dp, height = 12.dp)
                    )
                } else {
                    Text(
                        text = item.roleName,
                        modifier = Modifier.padding(end = 10.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12.0F).sp,
                        lineHeight = getDisplayService().getFontSize(13.0F).sp
                    )
                }
                // The info text only appears for non-admin, non-partner roles, the same ones that
                // have show = false in initBooks.
                if (item.role != "管理员" && item.role != "合伙人") {
                    Text(
                        text = item.info,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(13.0F).sp
                    )
                }
            }
        }
        if (item.show) {
            ChannelActions(itemVisible = true, sync = item.sync, onToggle = onToggle)
        }
    }
}

/**
 * Unlike book rows, ChannelActions is always composed here and hidden by alpha, so rows keep the
 * same layout.
 */
@Composable
internal fun ChannelShopRow(
    item: ChannelShopItem,
    onToggle: () -> Unit,
    onClick: () -> Unit
) {
    ChannelRowContainer(onClick = onClick) {
        AsyncImage(
            model = item.portrait,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 15.dp)
                .size(45.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(1.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_DCDCDC)),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(60.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                modifier = Modifier.width(145.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16.0F).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Image(
                painter = painterResource(shopRoleRes(item)),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(width = 54.dp, height = 12.dp)
            )
        }
        // The -2dp offset nudges the toggle up against the portrait-based layout.
        ChannelActions(itemVisible = item.show, sync = item.sync, toggleOffsetY = (-2.0F).dp, onToggle = onToggle)
    }
}

/**
 * Wraps any row content in a white, tappable, at least 60dp row with a bottom divider.
 */
@Composable
private fun ChannelRowContainer(
    onClick: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit
) {
    val lineColor = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                val strokePx = 0.5.dp.toPx()
                // Centres the stroke half its width above the bottom edge so it stays inside the
                // row; for 0.5dp at density 2 the stroke is 1px and y = height - 0.5.
                val y = size.height - strokePx / 2
                drawLine(
                    color = lineColor,
                    start = Offset(0F, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokePx
                )
            }
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

/**
 * Only the toggle column calls onToggle; the "添加" label sits in the row whose tap is handled by
 * the container's onClick.
 */
@Composable
private fun ChannelActions(
    itemVisible: Boolean,
    sync: Boolean,
    toggleOffsetY: Dp = 0.dp,
    onToggle: () -> Unit
) {
    // Alpha 0 hides the controls but keeps their space and their click handler, which then reaches
    // toggleSync's show check.
    Row(
        modifier = Modifier
            .padding(end = 15.dp)
            .alpha(if (itemVisible) 1F else 0F),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .padding(end = 20.dp)
                .offset(y = toggleOffsetY)
                .clickable(onClick = onToggle),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // toggle2 is drawn when sync is on, toggle1 when off.
            Image(
                painter = painterResource(if (sync) R.drawable.toggle2 else R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(width = 38.dp, height = 23.dp)
            )
            Text(
                text = "新上车源实时同步",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(10.0F).sp
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "添加",
                modifier = Modifier.padding(end = 7.5.dp),
                color = ChannelRed,
                fontSize = getDisplayService().getFontSize(13.0F).sp,
                fontWeight = FontWeight.Bold
            )
            Icon(symbol = "\ueac3", iconSize = 14.0F, iconColor = ChannelRed)
        }
    }
}

/**
 * Returns early without the loading dialog when the user, shop or book id is not positive.
 */
internal suspend fun syncAllBookCars(item: ChannelBookItem, storeId: Long, logger: Logger) {
    val userId = getUserService().runtimeUserId
    if (userId <= 0L || storeId <= 0L || item.bookId <= 0L) return
    Uni.showLoading("请稍后")
    runCatching {
        // The request nests bookId and userId under "param" and limits the copy to sale status
        // "库存".
        getHttpManager().post<Map<String, Any?>>(
            "stores/share/book/allBill?",
            mapOf(
                "userId" to userId,
                "param" to mapOf("bookId" to item.bookId, "userId" to userId),
                "saleStatus" to "库存",
                "storeId" to storeId
            )
        )
    }.onSuccess { response ->
        if (channelResponseCode(response) == 200) {
            Uni.showSuccessToast("同步成功")
        } else {
            Uni.showFailToast(channelResponseMsg(response, "同步失败"))
        }
    }.onFailure { error ->
        logger.error("[Channel] sync all bill error", error.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Called after both success and failure, so the dialog opened above is always dismissed.
    Uni.hideLoading()
}

/**
 * Example: role "合伙人" with managerRole true gives book_manager, with it false gives book_partner;
 * unlisted roles fall to book_member like "员工".
 */
private fun bookRoleRes(item: ChannelBookItem): Int = when {
    item.role == "管理员" -> R.drawable.book_root
    item.role == "合伙人" && item.managerRole -> R.drawable.book_manager
    item.role == "合伙人" && !item.managerRole -> R.drawable.book_partner
    item.role == "核心员工" -> R.drawable.book_core
    item.role == "员工" -> R.drawable.book_member
    else -> R.drawable.book_member
}

/**
 * Matches "管理员" and "管理者" exactly; any other role, including an empty one, gets shop_member.
 */
private fun shopRoleRes(item: ChannelShopItem): Int = when (item.role) {
    "管理员" -> R.drawable.shop_root
    "管理者" -> R.drawable.shop_manager
    else -> R.drawable.shop_member
}

/**
 * Shares toggleSync's rule: entries with show = false toast their info and do not navigate.
 */
internal fun onBookClick(onNavigate: (String, Map<String, Any>) -> Unit, item: ChannelBookItem) {
    if (!item.show) {
        Uni.showToast(item.info)
        return
    }
    onNavigate(SHARE_BILLS_ROUTE, mapOf("type" to "添加", "bookId" to item.bookId))
}

/**
 * Shops from initShops always have show = true, so here the toast branch is only reached for
 * entries built elsewhere.
 */
internal fun onShopClick(onNavigate: (String, Map<String, Any>) -> Unit, item: ChannelShopItem) {
    if (!item.show) {
        Uni.showToast(item.info)
        return
    }
    onNavigate(SHARE_STOCK_ROUTE, mapOf("type" to "添加", "storeId" to item.storeId))
}

// Falls back to "status" when "code" is missing or unparsable
private fun channelResponseCode(response: Map<String, Any?>): Int =
    channelAsInt(response["code"], channelAsInt(response["status"]))

/**
 * Blank or non-text msg values yield the caller's default.
 */
private fun channelResponseMsg(response: Map<String, Any?>, defaultMsg: String): String =
    channelAsString(response["msg"]).ifBlank { defaultMsg }

/**
 * Accepts a Kotlin list or a JSONArray; elements that cannot become a map are dropped, and any
 * other value gives an empty list.
 */
private fun channelAsMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull(::channelAsMap)
        is JSONArray -> (0 until value.length()).mapNotNull { index -> channelAsMap(value.opt(index)) }
        else -> emptyList()
    }
}

/**
 * A String element is parsed as a JSON object; parse failures become null and are filtered out by
 * the caller.
 */
private fun channelAsMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toChannelMap()
        is String -> runCatching { JSONObject(value).toChannelMap() }.getOrNull()
        else -> null
    }
}

/**
 * Converts only the top level: JSONObject.NULL becomes Kotlin null, while nested objects and
 * arrays stay as JSON types.
 */
private fun JSONObject.toChannelMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val item = opt(key)
        result[key] = if (item == JSONObject.NULL) null else item
    }
    return result
}

/**
 * Doubles and floats truncate toward zero, so 3.9 becomes 3; Long values outside the Int range
 * wrap through toInt; true maps to 1 and false to 0.
 */
private fun channelAsInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        // Null and JSON null both return the default, which channelResponseCode uses to fall back
        // from code to status.
        null, JSONObject.NULL -> defaultValue
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same coercion rules as channelAsInt, but widened to Long; " 42 " parses to 42 after trimming,
 * "abc" returns the default.
 */
private fun channelAsLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers and booleans are stringified, so 200 becomes "200"; maps, lists and other types return
 * the default.
 */
private fun channelAsString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}
