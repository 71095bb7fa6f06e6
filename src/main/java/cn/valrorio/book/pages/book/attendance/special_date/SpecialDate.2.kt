package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.core.utils.Logger

/**
 * 特殊日期不打卡设置页面。
 */
@Composable
fun BookAttendanceSpecialDateSpecialDatePage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AttendanceSpecialDate") }
    // Coroutines started from click handlers use this scope and are cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val datePickerController = remember { DatePickerController() }
    // The back callback is wrapped so coroutine code in parseParams and onSaveClick calls the
    // newest onBack, even if the page recomposes with a different lambda while that work is
    // running.
    val latestOnBack = rememberUpdatedState(onBack)

    // 状态
    val currentBook = remember { mutableStateOf(bookManagerService.getBook().copy()) }
    val specialDateGroup = remember { mutableStateOf(SpecialDateGroupData()) }
    val specialDateSetting = remember { mutableStateOf(SpecialDateSettingData()) }
    val specialDate = remember { mutableStateOf(listOf<String>()) }
    val pickType = remember { mutableStateOf(SpecialDatePickType.NONE) }
    val curIndex = remember { mutableIntStateOf(0) }

    // 表单是否已完成初始化
    val isInitialized = remember(params) { mutableStateOf(false) }

    // 同步账本并解析页面参数
    LaunchedEffect(params) {
        // The book is synced before parseParams runs, because parseParams receives currentBook and
        // reads it.
        syncAppState(currentBook)

        parseParams(
            params,
            scope,
            latestOnBack,
            specialDateGroup,
            specialDateSetting,
            specialDate,
            logger,
            currentBook,
        )

        // 初始化完成
        isInitialized.value = true
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Only specialDate is passed as the tracked value, so edits to specialDateSetting or
            // specialDateGroup do not make this true. isInitialized only turns true after
            // parseParams returns.
            val hasUnsavedChanges =
                rememberHasUnsavedChanges(
                    currentValue = specialDate.value,
                    isInitialized = isInitialized.value,
                    params = params,
                )

            // Going back with unsaved changes runs the same save as the bottom bar, so both paths
            // must keep passing the same state objects.
            NavBar(
                title = "设置特殊日期不打卡",
                onBack = latestOnBack.value,
                hasUnsavedChanges = hasUnsavedChanges,
                onNavigateBack = {
                    onSaveClick(
                        scope = scope,
                        logger = logger,
                        currentBook = currentBook,
                        specialDateGroup = specialDateGroup,
                        specialDate = specialDate,
                        specialDateSetting = specialDateSetting,
                        latestOnBack = latestOnBack,
                    )
                },
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // Rows are laid out by position with no key, so edit and remove act on the
                    // index rather than on the date text.
                    specialDate.value.forEachIndexed { index, item ->
                        SpecialDateItemRow(
                            itemName = item,
                            onItemEditClick = {
                                onEditClick(
                                    index = index,
                                    pickType = pickType,
                                    controller = datePickerController,
                                    specialDate = specialDate,
                                    curIndex = curIndex,
                                    specialDateSetting = specialDateSetting,
                                )
                            },
                            onItemCloseClick = {
                                val data = specialDate.value
                                if (!data.isNullOrEmpty()) {
                                    // A new list is assigned instead of mutating the old one,
                                    // because the state holds a read-only List and only a new
                                    // value triggers recomposition. The index is the one captured
                                    // when this row was composed.
                                    specialDate.value =
                                        data.toMutableList().apply { removeAt(index) }
                                }
                            }
                        )
                    }

                    AddSpecialDateButton(
                        onClick = {
                            onAddClick(
                                pickType = pickType,
                                controller = datePickerController,
                                specialDate = specialDate,
                                curIndex = curIndex,
                                specialDateSetting = specialDateSetting,
                            )
                        }
                    )

                    // Extra space at the end lets the last rows and the add button scroll clear of
                    // the bottom bar, which overlays this column.
                    Spacer(modifier = Modifier.height(120.dp))
                }

                // The bar sits inside the Box at BottomCenter, on top of the scrolling column, not
                // below it.
                SpecialDateBottomBar(
                    modifier = Modifier.align(Alignment.BottomCenter)
                ) {
                    onSaveClick(
                        scope = scope,
                        logger = logger,
                        currentBook = currentBook,
                        specialDateGroup = specialDateGroup,
                        specialDate = specialDate,
                        specialDateSetting = specialDateSetting,
                        latestOnBack = latestOnBack,
                    )
                }
            }
        }

        // 日期选择器 - 放在 Box 顶层，覆盖所有内容
        LabelDatePicker(
            datePickerController
        )
    }
}
