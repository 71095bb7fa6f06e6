/*
 * Loads the create-bill page by running two jobs at once in the caller's scope. One initializes
 * parameters and writes into the bound Compose states, and the other refreshes auxiliary data on
 * the IO dispatcher. The call returns only the refresh result, and only after both jobs have
 * finished.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** 构造时绑定服务和开单面板状态；调用时并行初始化开单参数和辅助数据。 */
class LoadCreateBillPageAction(
    private val billService: BillService,
    private val vinAutoOpenVersion: MutableIntState,
    private val carSystemTagCarSystem: MutableState<String>,
    private val carSystemTagTip: MutableState<String>,
    private val carSystemTagClosed: MutableState<Boolean>,
    private val topMenuData: MutableState<List<List<BillMenuItem>>>,
    private val renderVersion: MutableIntState,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // No dispatcher is given here, so this job inherits the scope's context while it writes
        // the bound MutableState objects.
        val configInitializeJob = scope.async {
            initializeCreateBillParameters(
                billService = billService,
                vinAutoOpenVersion = vinAutoOpenVersion,
                carSystemTagCarSystem = carSystemTagCarSystem,
                carSystemTagTip = carSystemTagTip,
                carSystemTagClosed = carSystemTagClosed,
                topMenuData = topMenuData,
                renderVersion = renderVersion,
                refreshFlags = 7,
            )
        }
        // Dispatchers.IO keeps this refresh off the scope's own thread, so it can run alongside
        // the initialization.
        val auxiliaryRefreshJob = scope.async(Dispatchers.IO) {
            billService.refreshPageAuxiliaryData(7)
        }
        // Awaiting this job first means any exception it throws is rethrown here, before the
        // refresh result is used; its own value is discarded.
        configInitializeJob.await()
        return auxiliaryRefreshJob.await()
    }
}
