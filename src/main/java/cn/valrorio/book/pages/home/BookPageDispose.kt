/*
 * Acts as the dispose step of a Compose disposable effect for the book home page. It unbinds the
 * alarm navigator, stops the alarm plan and resets the permission-retry state kept in the shared
 * page state. It then runs the two callbacks that remove the book and book-settings listeners, and
 * removes each event listener by the name and id it was passed.
 */
package cn.valrorio.book.pages.home

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.book.services.alarmService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Job

class BookPageDispose(
	private val state: BookPageState,
	private val bookDispose: () -> Unit,
	private val booksetDispose: () -> Unit,
	private val onTabId: String,
	private val tabIndexId: String,
	private val permissionId: String,
	private val alarmRefreshId: String,
	private val soldSearchId: String,
	private val stockSearchId: String,
	private val statusBarClickId: String,
	private val goHomeId: String
) : DisposableEffectResult {

	override fun dispose() {

		// 离开账本首页时解除导航绑定并停止闹钟计划
		alarmService.bindNavigator(null)
		alarmService.stopAlarmPlan()
		// Cancels any pending permission retry and clears its flags, so a later visit to the page
		// does not start with a stale retry.
		state.permissionRetryJob?.cancel()
		state.permissionRetryJob = null
		state.permissionRefreshPending = false
		state.permissionRefreshPendingReason = ""

		// 移除账本监听
		bookDispose()

		// 移除账本设置监听
		booksetDispose()

		// 移除 Tab 切换监听
		EventUtil.off("book.onTab", onTabId)

		// 移除 Tab 外部指定监听
		EventUtil.off("book.tabIndex", tabIndexId)

		// 移除权限刷新监听
		EventUtil.off("book.permission.reload", permissionId)

		// 移除闹钟刷新监听
		EventUtil.off("book.alarm.refresh", alarmRefreshId)

		// 移除已售记录搜索监听
		EventUtil.off("book.sold.search", soldSearchId)

		// 移除库存记录搜索监听
		EventUtil.off("book.stock.search", stockSearchId)

		// 移除系统状态栏点击监听
		EventUtil.off("system.statusBar.click", statusBarClickId)

		// 移除首页返回事件监听
		EventUtil.off("mainGoHomeRefresh", goHomeId)
	}
}
