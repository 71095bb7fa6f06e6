/*
 * Delegates to RanklistPageState.selectType, which validates the type and reloads.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.ranklist

internal suspend fun selectTypeAndLoad(state: RanklistPageState, nextType: String) = state.selectType(nextType)
