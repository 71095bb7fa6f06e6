/*
 * Extension that passes the index to PermissionPageState.toggleRanklist and suspends until it
 * returns.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

suspend fun PermissionPageState.toggleRanklistAt(index: Int){
    toggleRanklist(index)
}
