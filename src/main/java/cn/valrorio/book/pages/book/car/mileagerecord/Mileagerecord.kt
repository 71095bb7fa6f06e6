package cn.valrorio.book.pages.book.car.mileagerecord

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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面：里程记录
 *
 * 路由带入 type（查看 / 修改）/ billId / bookId / carSystem / mileagerecord（{name: link|img, value}）/ canModifyInfo /
 * modifyMileagerecord / callbackId；修改时填链接并以 bill/modify/mileagerecord 保存（未保存的车辆只交回车辆页），
 * 再以 callbackId 把新的里程记录交回车辆页。
 */
@Composable
fun BookCarMileagerecordMileagerecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val pageParams = remember {
        MileagerecordPageParams(
            type = asString(params["type"], "查看"),
            billId = asLong(params["billId"]),
            bookId = asLong(params["bookId"]),
            carSystem = asString(params["carSystem"]),
            isXny = asBoolean(params["isXny"]),
            mileagerecord = mileagerecordDataOf(params["mileagerecord"]),
            canModifyInfo = asBoolean(params["canModifyInfo"], true),
            modifyMileagerecord = asBoolean(params["modifyMileagerecord"], asBoolean(params["modifyMaintenance"], true)),
            callbackId = asString(params["callbackId"], asString(params["event"])),
            closed = asBoolean(params["closed"])
        )
    }
    val editable = pageParams.type == "修改" && (pageParams.canModifyInfo || pageParams.modifyMileagerecord) && !pageParams.closed
    val link = remember { mutableStateOf(if (pageParams.mileagerecord.name == "link") pageParams.mileagerecord.value.firstOrNull().orEmpty() else "") }
    val saving = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        NavBar(
            title = "里程记录",
            rightText = if (editable) "保存" else "",
            onBackClick = onBack,
            onRightClick = {
                if (saving.value) return@NavBar
                val data = if (link.value.isNotBlank()) MileagerecordData("link", listOf(link.value.trim())) else pageParams.mileagerecord.takeIf { it.name == "img" } ?: MileagerecordData()
                val value = if (data.value.isEmpty()) "" else JSONObject(mapOf("name" to data.name, "value" to JSONArray(data.value))).toString()
                saving.value = true
                scope.launch {
                    if (pageParams.billId > 0L) {
                        Uni.showLoading("请稍候...")
                        val response = runCatching { saveMileagerecord(pageParams, value) }.getOrNull()
                        Uni.hideLoading()
                        if (response == null || responseCode(response) != 200) {
                            Uni.showFailToast(asString(response?.get("msg"), "保存失败"))
                            saving.value = false
                            return@launch
                        }
                    }
                    if (pageParams.callbackId.isNotBlank()) {
                        EventUtil.fire(pageParams.callbackId, mapOf("mileagerecord" to value, "value" to value))
                    }
                    saving.value = false
                    onBack()
                }
            }
        )
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            if (pageParams.carSystem.isNotBlank()) {
                Text(text = pageParams.carSystem, modifier = Modifier.padding(15.dp), fontSize = 16.sp, color = colorResource(R.color.color_333333))
            }
            if (editable) {
                BasicTextField(
                    value = link.value,
                    onValueChange = { link.value = it },
                    modifier = Modifier.fillMaxWidth().padding(15.dp).background(colorResource(R.color.color_F0F0F0)).padding(15.dp).heightIn(min = 80.dp),
                    decorationBox = { inner ->
                        if (link.value.isBlank()) Text(text = "里程记录链接", color = colorResource(R.color.color_A9A9A9), fontSize = 16.sp)
                        inner()
                    }
                )
            } else if (link.value.isNotBlank()) {
                Text(text = link.value, modifier = Modifier.padding(15.dp), fontSize = 16.sp)
            }
            if (pageParams.mileagerecord.name == "img") {
                pageParams.mileagerecord.value.forEach { url ->
                    AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp))
                }
            }
        }
    }
}

/** 里程记录：{name, value} 对象或其 JSON 文本；其他内容为空记录 */
internal fun mileagerecordDataOf(raw: Any?): MileagerecordData {
    val map = when (raw) {
        is Map<*, *> -> JSONObject(raw)
        is String -> runCatching { JSONObject(raw.trim()) }.getOrNull()
        else -> null
    } ?: return MileagerecordData()
    val values = map.optJSONArray("value")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty().filter { it.isNotBlank() }
    return MileagerecordData(if (map.optString("name") == "link") "link" else "img", values)
}

private suspend fun saveMileagerecord(pageParams: MileagerecordPageParams, value: String): Map<String, Any?> =
    postMileagerecordUpdate(pageParams, value)
