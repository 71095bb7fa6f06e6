/*
 * Holds which of five prize tabs is selected as Compose state, and sends data loading, save, share
 * and preview to that tab's controller. Every tab change goes through updateCurrentTab, which also
 * writes PrizePageTabCache, so a new state instance starts on the last selected tab. Only tabs 0
 * to 2 have save, share and preview handlers.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.pages.shop.prize.prize.components.like_activity.LikeActivityController
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct.PrizeDirectController
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.PrizeLikeController
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.PrizeRecordController
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting.PrizeSettingController

/**
 * Each controller defaults to a fresh instance. The initial tab is read from the cache when the
 * state is built.
 */
internal class PrizePageState(
	initialTabIndex: Int = PrizePageTabCache.get(),
	val likeActivityController: LikeActivityController = LikeActivityController(),
	val prizeDirectController: PrizeDirectController = PrizeDirectController(),
	val prizeLikeController: PrizeLikeController = PrizeLikeController(),
	val prizeRecordController: PrizeRecordController = PrizeRecordController(),
	val prizeSettingController: PrizeSettingController = PrizeSettingController()
) {

	/**
	 * The start index is normalized here, so it follows the same rule as every later change.
	 */
	var currentTabIndex by mutableIntStateOf(normalizePrizeTabIndex(initialTabIndex))
		internal set

	var actionButtonsVisible by mutableStateOf(true)
		private set

	/**
	 * Only a counter: selectTab adds one on each call, so tapping the tab that is already selected
	 * still changes the value that observers read.
	 */
	var tabAnimationRequest by mutableIntStateOf(0)
		private set

	val showPreviewButton: Boolean
		get() = currentTabIndex in 0..2

	val showActionButtons: Boolean
		get() = currentTabIndex in 0..2 && actionButtonsVisible

	/**
	 * Writes the normalized start tab back, so the cache matches currentTabIndex from the
	 * beginning.
	 */
	init {
		PrizePageTabCache.set(currentTabIndex)
	}

	fun selectTab(index: Int) {
		Uni.hideKeyboard()
		actionButtonsVisible = true
		tabAnimationRequest += 1
		updateCurrentTab(index)
		getData()
	}

	fun syncTabFromPager(index: Int) {
		val nextIndex = normalizePrizeTabIndex(index)
		// If the index has not changed, this returns early, so a pager report of the tab selectTab
		// already set does not fetch again. Changes from the pager never bump tabAnimationRequest.
		if (currentTabIndex == nextIndex) {
			return
		}
		Uni.hideKeyboard()
		actionButtonsVisible = true
		updateCurrentTab(nextIndex)
		getData()
	}

	fun getData() {
		// An index outside 0 to 4 matches no branch, and nothing is loaded.
		when (currentTabIndex) {
			0 -> likeActivityController.getData()
			1 -> prizeDirectController.getData()
			2 -> prizeLikeController.getData()
			3 -> prizeRecordController.getData()
			4 -> prizeSettingController.getData()
		}
	}

	fun handleSave() {
		when (currentTabIndex) {
			// null is passed as the completion callback.
			0 -> likeActivityController.handleSubmit(null)
			1 -> prizeDirectController.handleSubmit(null)
			2 -> prizeLikeController.handleSubmit(null)
		}
	}

	fun handleShare() {
		when (currentTabIndex) {
			0 -> likeActivityController.handleShare()
			1 -> prizeDirectController.handleShare()
			2 -> prizeLikeController.handleShare()
		}
	}

	fun preview() {
		when (currentTabIndex) {
			0 -> likeActivityController.preview()
			1 -> prizeDirectController.preview()
			2 -> prizeLikeController.preview()
		}
	}

	fun onPrizeAdd(data: Any?) {
		selectTab(parseTabIndexFromEvent(data))
	}

	fun onPrizeRecords() {
		// Tab 3 is the one served by prizeRecordController.
		selectTab(3)
	}

	fun onActionButtonsVisible(data: Any?) {
		actionButtonsVisible = parseActionButtonsVisible(data)
	}

	/**
	 * This is the only place that assigns currentTabIndex after construction, which keeps the
	 * cache in step with it.
	 */
	private fun updateCurrentTab(index: Int) {
		currentTabIndex = normalizePrizeTabIndex(index)
		PrizePageTabCache.set(currentTabIndex)
	}
}
