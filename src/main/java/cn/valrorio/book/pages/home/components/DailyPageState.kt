/*
 * Gathers all state of the home daily-bill page into one object that screens share. Most values
 * sit in Compose snapshot states behind plain var properties, so a read during composition
 * subscribes and a write schedules recomposition. previousScrollOffset, barAnimUntil,
 * firstVisibleItemIndex, firstVisibleItemScrollOffset, lastScrollToTopSignal and loadGeneration
 * are ordinary fields whose changes recompose nothing. The bill rows live in a SnapshotStateList
 * that replaceDailyList rewrites and, by default, mirrors into the smooth list (page size 10)
 * keyed by billId. Board, PC online status and statistics are held alongside, so one instance
 * carries the whole page.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 日常页面状态类
 * 集中管理首页日常账单相关的所有状态
 */
class DailyPageState {

    // --- 初始化状态 ---

    /**
     * 保存页面初始化完成状态（State）。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val initializedState = mutableStateOf(false)
    /**
     * Starts false; because the getter reads initializedState.value, any composable reading
     * initialized recomposes when the value flips.
     */
    var initialized: Boolean
        get() = initializedState.value
        set(value) {
            initializedState.value = value
        }

    /**
     * 保存首页首屏数据是否已经加载成功（State）。
     *
     * 得到什么内容：当前状态值。
     * 改了什么值：只更新 Compose 状态。
     */
    private val firstPageLoadedSuccessfullyState = mutableStateOf(false)
    var firstPageLoadedSuccessfully: Boolean
        get() = firstPageLoadedSuccessfullyState.value
        set(value) {
            firstPageLoadedSuccessfullyState.value = value
        }

    /**
     * 保存当前已加载并写入首页状态的账本 ID。
     *
     * 得到什么内容：已展示在首页的账本 ID；初始为 0。
     * 改了什么值：写入时只更新该状态。
     */
    private val loadedBookIdState = mutableLongStateOf(0L)
    /**
     * Backed by mutableLongStateOf, which holds the Long without boxing; stays 0 until a book id
     * is assigned.
     */
    var loadedBookId: Long
        get() = loadedBookIdState.longValue
        set(value) {
            loadedBookIdState.longValue = value
        }

    // --- 看板状态 ---
    val boardState = BookBoardState()

    // --- 列表数据状态 ---

    /**
     * 保存日常账单列表原始数据。
     * 得到什么内容：当前列表数据集合。
     * 干了什么事：集中维护页面状态并在读写时参与 Compose 重组。
     * 改了什么值：无；该属性只暴露对应字段，不直接修改其他值。
     */
    private val dailyListState = mutableStateListOf<DailyItemData>()
    /**
     * Returns the live list itself, not a copy, so edits made through it skip the smooth list sync
     * that replaceDailyList performs.
     */
    val dailyList: SnapshotStateList<DailyItemData> get() = dailyListState

    /**
     * 保存日常账单平滑分页协调器。
     * 得到什么内容：平滑分页数据源。
     * 改了什么值：无；该属性只对外暴露内部协调器。
     */
    val smoothList = SmoothPagedListDataSource<DailyItemData>(pageSize = 10)

    /**
     * 保存日常汇总统计数据。
     * 得到什么内容：当前汇总统计结果。
     * 干了什么事：统一承接首页汇总区展示所需统计数据。
     * 改了什么值：写入时只更新该状态，不直接修改其他值。
     */
    private val statisticsDataState = mutableStateOf(DailyStatisticsData())
    /**
     * mutableStateOf uses structural equality by default, so assigning a value equal to the
     * current one notifies no reader.
     */
    var statisticsData: DailyStatisticsData
        get() = statisticsDataState.value
        set(value) {
            statisticsDataState.value = value
        }

    /**
     * 替换内部列表内容。
     *
     * @param items 新的列表数据。
     * @param synchronizeSmoothList 是否同时把新数据同步到平滑分页数据源。
     */
    fun replaceDailyList(items: List<DailyItemData>,
                         synchronizeSmoothList: Boolean = true) {
        // Clearing first makes the list hold exactly items afterwards; for example, three old rows
        // plus two new items leaves two rows, and an empty items leaves none.
        dailyListState.clear()
        dailyListState.addAll(items)

        // 按账单 ID 同步平滑分页已加载的数据
        if (synchronizeSmoothList) {
            // Runs after the raw list is set, passing the same items with billId as the key; pass
            // false to change only dailyList.
            smoothList.synchronizeLoadedItems(items) { item -> item.billId }
        }
    }

    // --- 加载状态 ---

    /**
     * 保存下拉刷新中状态。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val refreshingState = mutableStateOf(false)
    /**
     * refreshing and loading are kept in separate states, so setting one leaves the other
     * untouched.
     */
    var refreshing: Boolean
        get() = refreshingState.value
        set(value) {
            refreshingState.value = value
        }

    /**
     * 保存滚动到底部加载中状态。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val loadingState = mutableStateOf(false)
    var loading: Boolean
        get() = loadingState.value
        set(value) {
            loadingState.value = value
        }

    /**
     * 保存输入框搜索中状态。
     * 得到什么内容：当前搜索中状态。
     * 干了什么事：表达搜索任务是否正在执行。
     * 改了什么值：写入时只更新该状态。
     */
    private val searchingState = mutableStateOf(false)
    /**
     * Separate from refreshing and loading, so a running search is tracked on its own whichever of
     * those is set.
     */
    var searching: Boolean
        get() = searchingState.value
        set(value) {
            searchingState.value = value
        }

    // --- 金额抖动状态 ---

    /**
     * 保存账单卡片返回动画触发计数。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val itemReturnShakeTickState = mutableLongStateOf(0L)
    /**
     * Both tick counters start at 0 and change only when assigned; each assignment of a different
     * value is a write that Compose observes.
     */
    var itemReturnShakeTick: Long
        get() = itemReturnShakeTickState.longValue
        set(value) {
            itemReturnShakeTickState.longValue = value
        }

    /**
     * 保存已处理返回动画触发计数。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val consumedReturnShakeTickState = mutableLongStateOf(0L)
    var consumedReturnShakeTick: Long
        get() = consumedReturnShakeTickState.longValue
        set(value) {
            consumedReturnShakeTickState.longValue = value
        }

    /**
     * 保存返回动画执行中状态。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val returnShakeRunningState = mutableStateOf(false)
    var returnShakeRunning: Boolean
        get() = returnShakeRunningState.value
        set(value) {
            returnShakeRunningState.value = value
        }

    /**
     * 保存待执行返回动画的账单键。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val pendingShakeKeyState = mutableStateOf("")
    var pendingShakeKey: String
        get() = pendingShakeKeyState.value
        set(value) {
            pendingShakeKeyState.value = value
        }

    // --- 点击反馈状态 ---

    /**
     * 保存当前按下状态的导航动画键。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val navigationPressedKeyState = mutableStateOf("")
    var navigationPressedKey: String
        get() = navigationPressedKeyState.value
        set(value) {
            navigationPressedKeyState.value = value
        }

    /**
     * 保存等待执行的导航转场请求 ID。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val navigationTransitionRequestIdState = mutableLongStateOf(0L)
    /**
     * Long state starting at 0; a new value is a change readers see, while reassigning the same
     * number does not notify them.
     */
    var navigationTransitionRequestId: Long
        get() = navigationTransitionRequestIdState.longValue
        set(value) {
            navigationTransitionRequestIdState.longValue = value
        }

    // --- 筛选状态 ---

    /**
     * 保存筛选刷新业务信号。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val filterRefreshSignalState = mutableLongStateOf(0L)
    /**
     * Starts at 0; like the other Long states, it is read through longValue, so no boxed Long is
     * stored.
     */
    var filterRefreshSignal: Long
        get() = filterRefreshSignalState.longValue
        set(value) {
            filterRefreshSignalState.longValue = value
        }

    // --- UI 控制状态 ---

    /**
     * 保存用户上一次有效滚动偏移。
     * 得到什么内容：滚动偏移量。
     * 干了什么事：为日常页面滚动交互提供偏移量状态。
     */
    var previousScrollOffset: Int = 0

    /**
     * 保存底部栏短暂展开截止时间。
     * 得到什么内容：时间戳。
     * 干了什么事：为日常页面滚动交互提供时间戳状态。
     */
    var barAnimUntil: Long = 0L

    /**
     * 保存汇总点击跳转锁。
     * 得到什么内容：当前状态值。
     * 干了什么事：订阅该状态并在值变化时触发 Compose 重组。
     * 改了什么值：写入时只更新该状态。
     */
    private val summaryNavigateLockState = mutableStateOf(false)
    /**
     * Held in state, so UI that reads summaryNavigateLock recomposes when the lock is set or
     * cleared.
     */
    var summaryNavigateLock: Boolean
        get() = summaryNavigateLockState.value
        set(value) {
            summaryNavigateLockState.value = value
        }

    /**
     * 保存列表首个可见项的索引。
     *
     * 得到什么内容：当前首个可见 item 的列表索引。
     */
    var firstVisibleItemIndex: Int = 0

    /**
     * 保存列表首个可见项的滚动偏移。
     *
     * 得到什么内容：当前首个可见 item 已滚出顶部的像素偏移。
     */
    var firstVisibleItemScrollOffset: Int = 0

    // --- 首页回流信号 ---

    /**
     * 保存上一次已经消费的首页全量回流业务信号。
     * 得到什么内容：当前业务信号快照。
     * 改了什么值：写入时只更新该状态。
     */
    private val lastHomeReloadSignalState = mutableLongStateOf(0L)
    /**
     * Unlike lastScrollToTopSignal below, this signal is snapshot state, so updating it recomposes
     * readers; the scroll-to-top one does not.
     */
    var lastHomeReloadSignal: Long
        get() = lastHomeReloadSignalState.longValue
        set(value) {
            lastHomeReloadSignalState.longValue = value
        }

    /**
     * 保存上一次已经处理的回到顶部信号。
     *
     * 得到什么内容：最近一次触发的首页回到顶部业务信号。
     */
    var lastScrollToTopSignal: Long = 0L

    // --- 数据加载链路守护 ---

    /**
     * 保存当前首页数据加载轮次。
     *
     * 得到什么内容：最近一次触发加载/刷新链路的序号。
     * 干了什么事：用于识别旧加载链路完成时是否已经被新加载请求接管。
     */
    var loadGeneration: Long = 0L

    // --- PC 在线状态 ---
    val pcOnlineStatusState = PCOnLineStatusState()

}
