package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

@Composable
fun CarIntroduce(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carIntroduce: String = billService.bill.carIntroduce,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    isCreateBill: Boolean = billService.bill.billId <= 0L,
    isModifyBill: Boolean = false,
    shareDrawerController: ShareDrawerController? = null,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onCarIntroduceChange: (String) -> Unit = { introduce ->
        billService.bill.apply { this.carIntroduce = introduce }
        billService.touch()
    },
    onPermissionDenied: () -> Unit = { billService.showPermissionDeniedToast() },
) {
    val scope = rememberCoroutineScope()
    val navigate by rememberUpdatedState(onNavigate)
    // Reading the latest callbacks through updated state keeps closures and coroutines from
    // calling a stale lambda after recomposition.
    val introduceChange by rememberUpdatedState(onCarIntroduceChange)
    val internalDrawerController = remember { ShareDrawerController() }
    // A caller-supplied controller takes precedence; the internal one is still remembered but left
    // unused.
    val drawerController = shareDrawerController ?: internalDrawerController
    // The drawer is only hosted here when the caller does not provide its own controller.
    val showInternalDrawer = shareDrawerController == null
    var lastShareExpires by remember { mutableStateOf("30天") }
    var selectedCardData by remember { mutableStateOf(CarIntroduceShareData()) }

    // Keyed on the incoming value, so a new carIntroduce replaces the local text with a fresh
    // state.
    var introduce by remember(carIntroduce) { mutableStateOf(carIntroduce) }
    var introduceEdited by remember { mutableStateOf(false) }
    // Editing needs all three permissions; any one false makes the whole component read-only.
    val canModifyAll = canModifyBasicInfo && canModifyInfo && overviewAuth
    val readonly = !canModifyAll
    val bill = billService.bill

    fun applyTemplate(index: Int) {
        // The permission check runs before the coroutine starts, so a read-only user never
        // triggers a template fetch.
        if (readonly) {
            onPermissionDenied()
            return
        }
        scope.launch {
            // Templates are capped like typed text, so a 2500-character template keeps only its
            // first 2000 characters.
            val next = billService.getIntroduceTemplate(index).take(MAX_INTRODUCE_LENGTH)
            introduce = next
            // Marking the text as edited stops the effect below from overwriting it with a later
            // outside value.
            introduceEdited = true
            // The bill is written here and again through the callback; the default callback also
            // calls touch().
            billService.bill.carIntroduce = next
            introduceChange(next)
        }
    }

    fun copyIntroduce() {
        screenUtils.copy(introduce)
    }

    fun onShareClick() {
        CarIntroduceOnShareClick(
            isCreateBill = isCreateBill,
            service = billService,
            isModifyBill = isModifyBill,
            scope = scope,
            introduceEdited = introduceEdited,
            lastShareExpires = lastShareExpires,
            selectedCardData = selectedCardData,
            drawerController = drawerController,
        )
    }

    // Follow outside changes of the introduce until the user has edited it locally.
    LaunchedEffect(carIntroduce) {
        if (introduce != carIntroduce && !introduceEdited) {
            introduce = carIntroduce
        }
    }

    LaunchedEffect(Unit) {
        lastShareExpires = loadLastShareExpires(lastShareExpires)
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        CarIntroduceContent(
            bill = bill,
            introduce = introduce,
            readonly = readonly,
            onEditIntroduce = {
                if (readonly) {
                    onPermissionDenied()
                }
            },
            onIntroduceChange = { next ->
                if (readonly) {
                    onPermissionDenied()
                } else {
                    // Input over MAX_INTRODUCE_LENGTH is cut, and the cut text, not the raw input,
                    // is what gets stored.
                    introduce = next.take(MAX_INTRODUCE_LENGTH)
                    introduceEdited = true
                    billService.bill.carIntroduce = introduce
                    introduceChange(introduce)
                }
            },
            onApplyTemplate = ::applyTemplate,
            onCardTypeSelect = { index -> applyTemplate(index) },
            onOwnerServiceClick = { index ->
                if (readonly) {
                    onPermissionDenied()
                } else {
                    navigate(ROUTE_CUSTOM_INTRODUCE, mapOf("index" to index))
                }
            },
            onCopyIntroduce = ::copyIntroduce,
            onShareClick = ::onShareClick,
        )
        if (showInternalDrawer) {
            ShareDrawer(controller = drawerController, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Shared limit for typed text and applied templates.
 */
private const val MAX_INTRODUCE_LENGTH: Int = 2000

private const val ROUTE_CUSTOM_INTRODUCE: String = "pages/book/car/introduce/introduce"
private const val WX_SCENE_SESSION: Int = 0
private const val WX_SCENE_TIMELINE: Int = 1

private val logger = Logger("CarIntroduce")
