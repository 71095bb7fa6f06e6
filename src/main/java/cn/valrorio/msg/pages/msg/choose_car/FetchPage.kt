/*
 * Loads one car-list page for a store, asking for 20 cars per page.
 */
package cn.valrorio.msg.pages.msg.choose_car

internal suspend fun fetchPage(resolvedStoreId: Long, nextPage: Int): ChooseCarListResult {
    return fetchChooseCarList(resolvedStoreId, nextPage, 20)
}
