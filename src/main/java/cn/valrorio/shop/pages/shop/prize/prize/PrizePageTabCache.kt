/*
 * Keeps the last selected prize tab for the life of the process, normalized on every write.
 */
package cn.valrorio.shop.pages.shop.prize.prize

internal object PrizePageTabCache {
	private var currentTabIndex = 0

	fun get(): Int {
		return currentTabIndex
	}

	fun set(index: Int) {
		currentTabIndex = normalizePrizeTabIndex(index)
	}
}
