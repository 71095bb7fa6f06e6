/*
 * Delegates authorization to the state's onAuth, passing the navigation callback through
 * unchanged.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

internal suspend fun prizeSettingAuth(
    state: PrizeSettingState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    state.onAuth(onNavigate)
}
