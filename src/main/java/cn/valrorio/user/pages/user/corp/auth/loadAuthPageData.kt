/*
 * Runs the auth page's three initial loaders one after another, and each one writes into the state
 * holders it is given.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 页面初始化数据加载 */
internal suspend fun loadAuthPageData(
    renewFree: Boolean,
    corps: MutableState<List<CorpListItemUi>>,
    corp: MutableState<CorpAuthInfo>,
    vipFree: MutableState<Boolean>,
    scope: CoroutineScope,
    companyItems: MutableState<List<CompanyAuthItem>>,
    isPay: MutableState<Boolean>,
    pageVisitId: MutableIntState
) {
    loadVipFreeAndCorps(renewFree, corps, corp, vipFree)
    // This runs after loadVipFreeAndCorps has returned, so it reads corp and vipFree as that call
    // left them.
    checkPay(scope, corp, companyItems, isPay)
    visitPage(scope, pageVisitId)
}
