/*
 * Collects a Boolean flow and reloads the apply list on a true value, handing the shared shop,
 * loading, has-more and list states to loadApplyList.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.flow.FlowCollector

private class ApplyListCollector(
    private val shop: androidx.compose.runtime.MutableState<Shop?>,
    private val applyLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val applyHasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val applyList: androidx.compose.runtime.MutableState<List<StoreApplyItem>>,
    private val logger: Logger,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, and consecutive true values each start another load.
        if (value) loadApplyList(shop, applyLoading, applyHasMore, applyList, logger)
    }
}
