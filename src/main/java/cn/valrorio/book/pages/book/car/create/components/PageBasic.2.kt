package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService

// The basic info page: header, the section for the bill's car type, the footer and the "more" button.
@Composable
fun PageBasic(
    service: BillService,
    state: PageBasicState,
    listState: LazyListState,
    refreshKey: Int,
    headerFirst: Int,
    headerSecond: Int,
    onHeaderAction: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onAction: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onSave: () -> Unit = {},
    isSaveEnabled: () -> Boolean = { service.isSaveButtonEnabled(service.isModifyBill) },
    onStaffChange: (Boolean) -> Unit = {},
    onCarInfoChanged: () -> Unit = {},
    onBillChanged: () -> Unit = {},
    onSelectImage: () -> Unit = {},
    onMoreClick: () -> Unit = {},
    onDetectionChange: (Boolean) -> Unit = {},
    onShowMoreChange: (Boolean) -> Unit = {},
    onIndexChange: (Int, Int) -> Unit = { _, _ -> }
) {
    // This is a local copy of the expanded flag, kept in step with onShowMoreChange. The rendered
    // sections read state.isShowMore, so the caller must pass the change back for the page to
    // expand.
    var showMore by remember { mutableStateOf(false) }
    // Only onCarInfoModified increments this counter. It restarts at zero when PageBasic leaves
    // the composition.
    var refreshCount by remember { mutableIntStateOf(0) }

    // Car-info edits bump refreshCount, which rebuilds both keyed items, so fields that depend on
    // the car details are read again from service. Bill edits do not bump it and leave the
    // remembered state as it is.
    val onCarInfoModified: () -> Unit = {
        service.markModified()
        onCarInfoChanged()
        refreshCount++
    }
    // Marks the bill as modified, then tells the caller, without forcing a rebuild.
    val onBillModified: () -> Unit = {
        service.markModified()
        onBillChanged()
    }
    // Expands the extra content first if it is still collapsed.
    val onFooterMore: () -> Unit = {
        if (!showMore) {
            // Guarding on showMore keeps a second tap from sending onShowMoreChange(true) again.
            // onMoreClick still runs on every tap.
            showMore = true
            // The caller is told before onMoreClick runs, so the more content can be requested
            // before the click is handled.
            onShowMoreChange(true)
        }
        onMoreClick()
    }

    Surface {
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            item {
                // Bumping refreshCount recreates the header.
                key(refreshCount, refreshKey) {
                    // The header is built inside key(refreshCount, refreshKey), so a change to
                    // either value disposes its remembered state and builds it again from service
                    // and state.
                    BasicInfoHeader(
                        service,
                        state.isStaff,
                        state.isCreateBill,
                        state.isAssess,
                        state.showGetcarInfo,
                        state.showSaleInfo,
                        state.showMaintenance,
                        state.isXny,
                        state.showDetection,
                        state.getDetection,
                        pageBasicHeaderContent(
                            service,
                            state,
                            onAction,
                            onBack,
                            onSave,
                            onStaffChange,
                            onBillModified,
                            onCarInfoModified,
                            isSaveEnabled,
                            onSelectImage,
                            onDetectionChange,
                            headerFirst,
                            headerSecond,
                            onHeaderAction
                        )
                    )
                }
            }
            item {
                // Bumping refreshCount recreates the car-type section.
                key(refreshCount, refreshKey) {
                    // Only three carType values render a section; any other value, including an
                    // empty string, leaves this item empty while the header and footer still show.
                    when (service.bill.carType) {
                        "\u79c1\u5bb6\u8f66" -> BasicInfoCar(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicCarContent(service, state, onAction, onBillModified, onCarInfoModified)
                        )

                        "\u5361\u8f66\u8d27\u8f66" -> BasicInfoTruck(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicTruckContent(service, state, onAction, onBillModified, onCarInfoModified)
                        )

                        "\u6469\u6258\u8f66" -> BasicInfoMotor(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicMotorContent(service, state, onAction, onBillModified, onCarInfoModified)
                        )
                    }
                }
            }
            item {
                // The footer is not keyed, so its remembered state survives refreshCount and
                // refreshKey changes. It reads saleStatus from service.bill on each recomposition.
                BasicInfoFooter(
                    service,
                    state.isShowMoreContentInitialized,
                    state.isShowMore,
                    state.isStaff,
                    state.isCreateBill,
                    state.isAssess,
                    service.bill.saleStatus,
                    state.isXny,
                    state.showDetection,
                    state.getDetection,
                    pageBasicFooterContent(service, onAction, onBillModified, onFooterMore)
                )
            }
            item {
                // The button shows state.isShowMore, not the local showMore. A toggle reports the
                // new value both locally and to the caller.
                BasicMoreBtn(
                    isShowMore = state.isShowMore,
                    onShowMoreChange = {
                        showMore = it
                        onShowMoreChange(it)
                    }
                )
            }
            item {
                // This trailing spacer lets the last item scroll clear of the system navigation
                // bar.
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}
