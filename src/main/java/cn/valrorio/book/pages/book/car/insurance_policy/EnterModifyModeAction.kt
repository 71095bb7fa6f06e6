/*
 * Wraps a call to enterModifyMode as a zero-argument function, so it can be handed around as a
 * callback. It keeps the ten Compose state holders and the route state it was built with. Because
 * it passes the holders and not their values, enterModifyMode reads and writes whatever the states
 * hold when the action runs.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class EnterModifyModeAction(
    private val isModify: MutableState<Boolean>,
    private val routeState: InsurancePolicyRouteState,
    private val overviewAuthStore: MutableState<Boolean>,
    private val policyData: MutableState<InsurancePolicyData>,
    private val pdfUrl: MutableState<String>,
    private val currentTab: MutableIntState,
    private val link: MutableState<String>,
    private val showLink: MutableState<Boolean>,
    private val imgList: MutableState<List<String>>,
    private val isSave: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments go in the same order as the constructor's parameters.
        enterModifyMode(
            isModify,
            routeState,
            overviewAuthStore,
            policyData,
            pdfUrl,
            currentTab,
            link,
            showLink,
            imgList,
            isSave
        )
    }
}
