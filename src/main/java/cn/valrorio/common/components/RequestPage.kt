/*
 * Reads the request lambda currently held in the State when called, then invokes it with the page
 * index.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.State

private suspend fun requestPage(
    pageIndex: Int,
    latestRequestPage: State<suspend (Int) -> Any>,
) = latestRequestPage.value.invoke(pageIndex)
