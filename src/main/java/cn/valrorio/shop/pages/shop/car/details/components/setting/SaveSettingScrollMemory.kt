/*
 * Stores a scroll position pair under the given key in SettingScrollMemory.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

internal suspend fun saveSettingScrollMemory(scrollMemoryKey: String, position: Pair<Int, Int>) {
    SettingScrollMemory.set(scrollMemoryKey, position.first, position.second)
}
