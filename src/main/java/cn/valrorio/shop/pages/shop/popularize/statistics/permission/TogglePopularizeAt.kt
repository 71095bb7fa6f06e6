/*
 * Extension that passes the index to PermissionPageState.togglePopularize and suspends until it
 * returns.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

suspend fun PermissionPageState.togglePopularizeAt(index: Int){
    togglePopularize(index)
}
