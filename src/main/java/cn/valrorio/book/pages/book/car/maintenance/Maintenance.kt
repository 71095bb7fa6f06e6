package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面：车况维保记录
 *
 * 路由带入 type（查看 / 修改）/ billId / bookId / carSystem / maintenanceUrl（{name: link|img, value}）/ canModifyInfo /
 * modifyMaintenance / callbackId；修改时填链接并以 bill/modify/maintenance 保存（未保存的车辆只交回车辆页），
 * 再以 callbackId 把新的维保记录交回车辆页。
 */
@Composable
fun BookCarMaintenanceMaintenancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val pageParams = remember {
        MaintenancePageParams(
            type = asString(params["type"], "查看"),
            billId = asLong(params["billId"]),
            bookId = asLong(params["bookId"]),
            carSystem = asString(params["carSystem"]),
            isXny = asBoolean(params["isXny"]),
            maintenance = maintenanceDataOf(params["maintenanceUrl"] ?: params["maintenance"]),
            canModifyInfo = asBoolean(params["canModifyInfo"], true),
            modifyMaintenance = asBoolean(params["modifyMaintenance"], true),
            callbackId = asString(params["callbackId"], asString(params["event"])),
            closed = asBoolean(params["closed"])
        )
    }
    val editable = pageParams.type == "修改" && (pageParams.canModifyInfo || pageParams.modifyMaintenance) && !pageParams.closed
    LinkRecordPage(
        "车况维保记录", "维保记录链接", "maintenanceUrl", pageParams.maintenance, editable, pageParams.carSystem,
        pageParams.billId, pageParams.callbackId, { value -> saveMaintenance(pageParams, value) }, onBack
    )
}

/**
 * 维保记录页与里程记录页共用的内容：可改时填链接（保存为 {name: link, value}），否则显示链接；图片记录逐张显示。
 * 保存时已存的车辆先以 save 交给服务器，再以 callbackId 把新记录（callbackKey 与 value 两个名下）交回车辆页。
 */
@Composable
internal fun LinkRecordPage(
    title: String, placeholder: String, callbackKey: String, record: MaintenanceData, editable: Boolean, carSystem: String,
    billId: Long, callbackId: String, save: suspend (String) -> Map<String, Any?>, onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val link = remember { mutableStateOf(if (record.name == "link") record.value.firstOrNull().orEmpty() else "") }
    val saving = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        NavBar(
            title = title,
            rightText = if (editable) "保存" else "",
            onBackClick = onBack,
            onRightClick = {
                if (saving.value) return@NavBar
                val data = if (link.value.isNotBlank()) MaintenanceData("link", listOf(link.value.trim())) else record.takeIf { it.name == "img" } ?: MaintenanceData()
                val value = if (data.value.isEmpty()) "" else JSONObject(mapOf("name" to data.name, "value" to JSONArray(data.value))).toString()
                saving.value = true
                scope.launch {
                    if (billId > 0L) {
                        Uni.showLoading("请稍候...")
                        val response = runCatching { save(value) }.getOrNull()
                        Uni.hideLoading()
                        if (response == null || responseCode(response) != 200) {
                            Uni.showFailToast(asString(response?.get("msg"), "保存失败"))
                            saving.value = false
                            return@launch
                        }
                    }
                    if (callbackId.isNotBlank()) {
                        EventUtil.fire(callbackId, mapOf(callbackKey to value, "value" to value))
                    }
                    saving.value = false
                    onBack()
                }
            }
        )
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            if (carSystem.isNotBlank()) {
                Text(text = carSystem, modifier = Modifier.padding(15.dp), fontSize = 16.sp, color = colorResource(R.color.color_333333))
            }
            if (editable) {
                BasicTextField(
                    value = link.value,
                    onValueChange = { link.value = it },
                    modifier = Modifier.fillMaxWidth().padding(15.dp).background(colorResource(R.color.color_F0F0F0)).padding(15.dp).heightIn(min = 80.dp),
                    decorationBox = { inner ->
                        if (link.value.isBlank()) Text(text = placeholder, color = colorResource(R.color.color_A9A9A9), fontSize = 16.sp)
                        inner()
                    }
                )
            } else if (link.value.isNotBlank()) {
                Text(text = link.value, modifier = Modifier.padding(15.dp), fontSize = 16.sp)
            }
            if (record.name == "img") {
                record.value.forEach { url ->
                    AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp))
                }
            }
        }
    }
}

/** 维保记录：{name, value} 对象或其 JSON 文本；其他内容为空记录 */
internal fun maintenanceDataOf(raw: Any?): MaintenanceData {
    val map = when (raw) {
        is Map<*, *> -> JSONObject(raw)
        is String -> runCatching { JSONObject(raw.trim()) }.getOrNull()
        else -> null
    } ?: return MaintenanceData()
    val values = map.optJSONArray("value")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty().filter { it.isNotBlank() }
    return MaintenanceData(if (map.optString("name") == "link") "link" else "img", values)
}

private suspend fun saveMaintenance(pageParams: MaintenancePageParams, value: String): Map<String, Any?> =
    coroutineScope { SaveMaintenanceRequest(pageParams, value).invoke(this) }
