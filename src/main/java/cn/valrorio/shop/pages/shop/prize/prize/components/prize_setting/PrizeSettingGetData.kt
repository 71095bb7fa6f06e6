/*
 * Delegates data loading to the state's getData from within a suspending call.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

internal suspend fun prizeSettingGetData(
    state: PrizeSettingState,
) {
    state.getData()
}
