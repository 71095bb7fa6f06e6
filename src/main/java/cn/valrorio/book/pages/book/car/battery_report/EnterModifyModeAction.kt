/*
 * Wraps eight pieces of Compose state in a callable object, so that calling it with no arguments
 * runs enterModifyMode on all of them. Because it implements () -> Unit, it can be passed wherever
 * a plain no-argument handler is expected.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class EnterModifyModeAction(
    private val isModify: MutableState<Boolean>,
    private val routeState: MutableState<BatteryReportRouteState>,
    private val overviewAuth: MutableState<Boolean>,
    private val reportData: MutableState<BatteryReportData>,
    private val link: MutableState<String>,
    private val currentTab: MutableIntState,
    private val imgList: MutableState<List<String>>,
    private val isSave: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The states go through in the same order that the constructor declares them, and nothing is
     * copied first, so enterModifyMode works on the live holders.
     */
    override fun invoke() = enterModifyMode(
        isModify,
        routeState,
        overviewAuth,
        reportData,
        link,
        currentTab,
        imgList,
        isSave,
    )
}
