package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BookAttendanceLocationTiandituTiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }, // (route, params)
) {
    // The effects call the newest onBack even though they were started with an earlier one.
    val latestOnBack = rememberUpdatedState(onBack)
    val logger = remember { Logger("AttendanceTianditu") }
    val scope = rememberCoroutineScope()

    // Select 弹窗控制器
    val controller = remember { SelectSingleController() }

    // 地图控制器
    val mapController = remember { TiandiMapController() }

    val groupId = remember { mutableStateOf(0L) }
    val settingRecord = remember { mutableStateOf(emptyMap<String, Any?>()) }
    val addressList = remember { mutableStateOf(emptyList<TiandituAttendanceAddressItem>()) }

    // 页面类型（添加/修改）及修改项下标
    val type = remember { mutableStateOf("添加") }
    val typeIndex = remember { mutableStateOf(-1) }
    // 页面 NavBar 标题：根据 type 切换
    val navTitle = remember { mutableStateOf("打卡地点") }

    val attendancePos = remember {
        mutableStateOf(
            TiandituAttendanceAddressItem(
                around = 200,
            )
        )
    }

    val myLocation = remember { mutableStateOf(TiandituMapLocationInfo()) }

    // 地图中心点 [经度, 纬度]
    val lonlat = remember { mutableStateOf(emptyList<Double>()) }
    // 天地图 Key：异步刷新后再用于创建地图
    val tiandituKey = remember { mutableStateOf("") }

    // 表单初始化完成标记（params 变化时重置）
    val formInitialized = remember(params) { mutableStateOf(false) }

    // 进入页面：先使用本地配置，再异步刷新系统配置
    LaunchedEffect(Unit) {
        // The locally cached key is read first so the map can start with it before the refresh
        // finishes. It is read again below either way.
        tiandituKey.value = getConfigService().getConfig().tiandituKey.trim()
        try {
            withContext(Dispatchers.IO) {
                getConfigService().refreshSystemConfig()
            }
        } catch (e: Exception) {
            // A failed refresh is only logged. The key read below then still comes from the
            // existing config.
            logger.warn("[AttendanceTianditu] refresh systemConfig error", e.message ?: "")
        }
        // This re-read runs whether or not the refresh succeeded. A blank key after it only shows
        // a toast, and the page stays open.
        tiandituKey.value = getConfigService().getConfig().tiandituKey.trim()
        if (tiandituKey.value.isBlank()) {
            logger.error("[AttendanceTianditu] tianditu key unavailable")
            Uni.showToast("地图配置加载失败，请稍后重试")
        }
    }

    // 解析参数：groupId 依次取 params、setting、setting.group
    LaunchedEffect(params) {
        val setting = asMap(unwrapData(params["setting"])) ?: emptyMap()
        val group = asMap(setting["group"]) ?: emptyMap()
        // Each source is used only when it gives a positive id, so a 0 falls through to the next
        // one. The group value is taken as-is and checked below.
        val resolvedGroupId = firstLong(params, "groupId").takeIf { it > 0L }
            ?: firstLong(setting, "groupId").takeIf { it > 0L }
            ?: firstLong(group, "groupId")
        // Without a positive group id there is nothing to save against, so the page leaves right
        // away.
        if (resolvedGroupId <= 0L) {
            Uni.showToast("参数错误")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        groupId.value = resolvedGroupId
        // The stored setting is rewritten to carry the resolved id, even when that id came from
        // params rather than from the setting.
        settingRecord.value = syncRouteSettingWithGroupId(setting, resolvedGroupId)
        addressList.value = parseAddressList(group["addressList"])
        type.value = firstString(params, "type").ifBlank { "添加" }
        typeIndex.value = asInt(params["index"], -1)

        // Modify mode also needs an index inside the address list. Otherwise the code falls
        // through to add mode and resets type and index.
        if (isModifyMode(type)) {
            val size = addressList.value.size
            val index = typeIndex.value
            if (index >= 0 && index < size) {
                navTitle.value = "修改打卡地点"
                // Editing starts from the existing entry. Its location supplies both the marker
                // info and the map centre.
                attendancePos.value = addressList.value[typeIndex.value]
                val info = toTiandituMapLocationInfo(attendancePos.value.location)
                val tianditu = ensureTianditu(info.tianditu, info.latitude, info.longitude)
                myLocation.value = info.copy(tianditu = tianditu)
                lonlat.value = resolveMapLonlat(tianditu, info.longitude, info.latitude)
                centerMap(scope, lonlat, mapController)
                // This is set only after the form holds its starting values, so the
                // unsaved-changes check sees the filled form.
                formInitialized.value = true
                return@LaunchedEffect
            }
        }

        // 非修改模式或下标无效时按添加处理
        type.value = "添加"
        typeIndex.value = -1
        navTitle.value = "添加打卡地点"
        // A radius already picked on this page is kept when params change. Otherwise the default
        // of 200 is used.
        val around = attendancePos.value.around.takeIf { it > 0 } ?: 200
        attendancePos.value = TiandituAttendanceAddressItem(around = around)
        // In add mode the map centre comes from the current position. Until it arrives, lonlat
        // stays empty and no map is shown.
        fetchCurrentLocation(logger, myLocation, lonlat, scope, mapController)
        formInitialized.value = true
    }

    Column(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = navTitle.value,
            onBack = latestOnBack.value,
            hasUnsavedChanges = rememberHasUnsavedChanges(
                attendancePos.value,
                formInitialized.value,
                params,
            ),
            rightContent = {
                BasicText(
                    text = "保存",
                    modifier = Modifier.clickable {
                        // The text button and the NavBar's onSave run the same save with the same
                        // state.
                        saveLocation(
                            myLocation, attendancePos, addressList, type, typeIndex,
                            scope, logger, groupId, settingRecord, latestOnBack,
                        )
                    },
                )
            },
            onSave = {
                saveLocation(
                    myLocation, attendancePos, addressList, type, typeIndex,
                    scope, logger, groupId, settingRecord, latestOnBack,
                )
            },
        )
        TiandituAroundBar(
            around = attendancePos.value.around,
            onClick = { openAroundPicker(controller, attendancePos) },
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The map is created only once a centre exists. An empty lonlat is never passed as the
            // centre.
            if (lonlat.value.isNotEmpty()) {
                TiandiMap(
                    controller = mapController,
                    key = tiandituKey.value,
                    center = lonlat.value,
                    showMarker = true,
                    showLocationButton = true,
                    modifier = Modifier.fillMaxSize(),
                    onMapReady = { centerMap(scope, lonlat, mapController) },
                    onConfigLoaded = { _ -> centerMap(scope, lonlat, mapController) },
                    onMapClick = { lng, lat -> updateMyLocation(scope, myLocation, logger, lng, lat) },
                    onMoveEnd = { lng, lat, _ -> updateMyLocation(scope, myLocation, logger, lng, lat) },
                )
            }

            // 底部占位条：高度 30dp，白色背景
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_FFFFFF)),
            )
        }
    }

    // Select
    SelectSingle(
        controller = controller,
        onConfirm = { r ->
            onAroundConfirm(attendancePos, r)
        },
    )
}
