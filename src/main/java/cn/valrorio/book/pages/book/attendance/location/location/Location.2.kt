package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER")
@Composable
fun BookAttendanceLocationLocationLocationPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AttendanceLocation") }
    val scope = rememberCoroutineScope()
    // The effect can call back after a recomposition, so it reads the latest onBack rather than
    // the one captured at first composition.
    val latestOnBack by rememberUpdatedState(onBack)
    val labelPickerController = remember { LabelPickerController() }
    var groupId by remember { mutableLongStateOf(0L) }
    var settingRecord by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var addressList by remember { mutableStateOf<List<AttendanceAddressItem>>(emptyList()) }
    var type by remember { mutableStateOf("添加") }
    var typeIndex by remember { mutableStateOf(-1) }
    var navTitle by remember { mutableStateOf("添加打卡地点") }
    var attendancePos by remember { mutableStateOf(AttendanceAddressItem(around = 100)) }
    var myLocation by remember { mutableStateOf(MapLocationInfo()) }
    var keyword by remember { mutableStateOf("") }
    var list by remember { mutableStateOf<List<LocationListItem>>(emptyList()) }
    // Keyed on params, so new route parameters reset this flag until the form is repopulated.
    var formInitialized by remember(params) { mutableStateOf(false) }

    // Reruns the whole load whenever params change.
    LaunchedEffect(params) {
        val resolvedSettingRecord = asMap(unwrapData(params["setting"])).orEmpty()
        val resolvedGroup = asMap(resolvedSettingRecord["group"]).orEmpty()
        // A groupId of zero or less counts as absent. With params groupId 0 and setting groupId
        // 12, the result is 12. The group map is the last fallback.
        val resolvedGroupId = firstLong(params, "groupId")
            .takeIf { it > 0L }
            ?: firstLong(resolvedSettingRecord, "groupId").takeIf { it > 0L }
            ?: firstLong(resolvedGroup, "groupId")
        // With no positive id, the page leaves early and formInitialized stays false.
        if (resolvedGroupId <= 0L) {
            Uni.showToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }

        groupId = resolvedGroupId
        settingRecord = syncRouteSettingWithGroupId(resolvedSettingRecord, resolvedGroupId)
        addressList = parseAddressList(resolvedGroup["addressList"])
        // A blank type falls back to "添加", and a missing index falls back to -1.
        type = firstString(params, "type").ifBlank { "添加" }
        typeIndex = asInt(params["index"], -1)
        navTitle = if (isModifyMode()) "修改打卡地点" else "打卡地点"

        // Editing needs an index inside addressList. Otherwise the else branch resets to add mode.
        if (isModifyMode() && typeIndex in addressList.indices) {
            attendancePos = addressList[typeIndex]
            val info = toMapLocationInfo(attendancePos.location)
            myLocation = info
            keyword = info.title
            // A zero latitude or longitude is treated as no coordinates, so no preselected row is
            // shown.
            if (info.latitude != 0.0 && info.longitude != 0.0) {
                // The stored location is listed first and marked selected. Title and address each
                // fill in for the other when blank.
                list = listOf(
                    LocationListItem(
                        info.title.ifBlank { info.address },
                        info.address.ifBlank { info.title },
                        info.longitude,
                        info.latitude,
                        0.0,
                        true,
                        attendancePos.location,
                    )
                )
            }
            // This only searches when there is a non-blank title to search for.
            if (keyword.isNotBlank()) {
                searchOrLocate()
            }
        } else {
            type = "添加"
            typeIndex = -1
            // A positive radius carries over, otherwise it defaults to 100.
            attendancePos = AttendanceAddressItem(
                around = attendancePos.around.takeIf { it > 0 } ?: 100,
            )
            fetchCurrentLocation()
        }
        // This is set last, so the flag turns true only after every field above is filled.
        formInitialized = true
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = navTitle,
            onBack = latestOnBack,
            rightContent = {
                Text(
                    text = "保存",
                    modifier = Modifier.clickable { saveLocation() },
                )
            },
            unsaved = rememberHasUnsavedChanges(attendancePos, formInitialized, params),
            onSave = ::saveLocation,
        )

        // Content
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        ) {
            SearchLocationBar(
                keyword,
                { keyword = it },
                { scope.launch { searchOrLocate() } },
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0)),
            ) {
                // The bottom padding keeps the last rows from being hidden under the AroundBar
                // pinned to the bottom.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 100.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (list.isEmpty()) {
                        Text(
                            text = "暂无数据",
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            color = colorResource(id = R.color.color_8B8B8B),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 125.dp, bottom = 125.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    list.forEachIndexed { index, item ->
                        LocationResultRow(item) {
                            // Single selection: only the tapped row ends up with isSelect true.
                            list = list.mapIndexed { i, row -> row.copy(isSelect = i == index) }
                        }
                    }
                }

                AroundBar(
                    attendancePos.around,
                    ::openAroundPicker,
                    Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }

    // Placed after the Column so the picker draws above the page.
    LabelPicker(labelPickerController)
}
