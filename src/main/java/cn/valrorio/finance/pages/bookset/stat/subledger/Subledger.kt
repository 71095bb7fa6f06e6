package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

private const val PROPERTY_DETAIL_ROUTE = "pages/bookset/stat/subjects/components/propertydetail"

// 辅助账页面
@Composable
fun StatSubledgerPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatSubledger") }
    // Work launched here is cancelled when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // One controller is shared by the date-range and subject-filter pickers and by the LabelPicker
    // below, so only one picker shows at a time.
    val edit = remember { LabelPickerController() }
    // Read once per composition lifetime. A later change of the runtime user is not seen until the
    // page is composed anew.
    val userId = remember { userService.getRuntimeUserId() }

    // Handed only to the two pickers. Typed text reaches the handlers through onText instead.
    val searchText = remember { mutableStateOf("") }
    // 参数
    val subjectParam = remember { mutableStateOf(SubledgerParam()) }
    // 数据
    val subledgers = remember { mutableStateOf(listOf<SubledgerItemData>()) }
    val dates = remember { mutableStateOf(listOf<String>()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // 账簿
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

    // Keyed on params, so initialize runs again whenever a params map that is not equal to the
    // last one arrives. The previous run is cancelled first.
    LaunchedEffect(params) {
        initialize(
            bsId,
            subjectParam,
            subledgers,
            dates,
            isLoading,
            isRefreshing,
            userId,
            logger
        )
    }

    // Reading each .value here makes the content recompose whenever these states change.
    StatSubledgerContent(
        param = subjectParam.value,
        subledgers = subledgers.value,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        onBack = { leavePage(onBack) },
        onSearchTextChange = {
            onText(
                subjectParam,
                bsId,
                subledgers,
                dates,
                it
            )
        },
        onSearch = {
            onSearch(
                coroutineScope,
                subjectParam,
                bsId,
                subledgers,
                dates,
                userId,
                logger,
                isLoading,
                isRefreshing,
                it
            )
        },
        onRequestDateRange = {
            onPick(
                edit,
                dates,
                searchText,
                subjectParam,
                coroutineScope,
                bsId,
                subledgers,
                userId,
                logger,
                isLoading,
                isRefreshing
            )
        },
        onRequestSubjectFilter = {
            onPick2(
                edit,
                dates,
                searchText,
                subjectParam,
                coroutineScope,
                bsId,
                subledgers,
                userId,
                logger,
                isLoading,
                isRefreshing
            )
        },
        onRefresh = {
            onRefresh(
                coroutineScope,
                isRefreshing,
                userId,
                logger,
                bsId,
                isLoading,
                subledgers,
                subjectParam,
                dates
            )
        },
        onOpenSubledgerDetail = {
            openSubledgerDetail(onNavigate, bsId, subjectParam, subledgers, dates, it)
        }
    )

    // 标签选择器
    LabelPicker(edit)
}
