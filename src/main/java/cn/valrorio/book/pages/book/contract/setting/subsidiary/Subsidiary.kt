/*
 * Shows the three supplementary-clause templates for one contract type and version of a book, and
 * keeps them current. The page loads the templates once on entry through loadSubsidiary. It
 * subscribes to a per-instance event name that it passes to the edit page, so a save there updates
 * one slot here without a reload. clearUpdateEvent removes that subscription and empties the name
 * and id states.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val API_GET_SUBSIDIARY = "contract/get/contractSubsidiary"
private const val ROUTE_CREATE = "pages/book/contract/setting/subsidiary/create"

private val logger = Logger("ContractSubsidiary")

/**
 * 补充条款：合同类型（type/version）的三个补充条款模板；点开编辑，保存后经事件回到本页更新。
 */
@Composable
fun BookContractSettingSubsidiarySubsidiaryPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Blank type and version default to 销售合同 and 个人版. The value is recomputed only when params
    // change.
    val route = remember(params) {
        SubsidiaryRouteState(params["type"].asString().ifBlank { "销售合同" }, params["version"].asString().ifBlank { "个人版" }, params["bookId"].asLong())
    }
    // A non-positive bookId from params falls back to the service's current book.
    val bookId = remember { mutableLongStateOf(route.bookId.takeIf { it > 0 } ?: bookService.getBookId()) }
    val type = remember { mutableStateOf(route.type) }
    val version = remember { mutableStateOf(route.version) }
    val subsidiary = remember { mutableStateOf<SubsidiaryContractSubsidiary?>(null) }
    // System.nanoTime() makes the name unique per page instance, so a save from the edit page
    // reaches only the page that opened it.
    val updateEventName = remember { mutableStateOf<String?>("contract.subsidiary.update.${System.nanoTime()}") }
    // Holds the id returned by EventUtil.on. clearUpdateEvent needs it to unsubscribe this
    // listener.
    val updateSubscriptionId = remember { mutableStateOf<String?>(null) }

    // Runs once per entry, with the loading dialog shown.
    LaunchedEffect(Unit) { loadSubsidiary(bookId, type, version, subsidiary, useLoading = true) }
    DisposableEffect(Unit) {
        // The edit page gives back the saved slot and text.
        updateSubscriptionId.value = EventUtil.on(updateEventName.value.orEmpty()) { payload ->
            val saved = payload.asMap().orEmpty()
            // If the save arrives before the load finishes, it is applied to an empty record, and
            // the later load result then replaces it.
            subsidiary.value = (subsidiary.value ?: SubsidiaryContractSubsidiary()).updateContent(saved["index"].asInt(), saved["content"].asString())
        }
        // Receives the same name and subscription-id states that clearUpdateEvent reads.
        SubsidiaryUpdateEventDisposable(updateEventName, updateSubscriptionId)
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "${type.value}补充条款", onBackClick = onBack)
        // Before the first load, or after a failed one, all three slots render as empty
        // placeholders.
        val current = subsidiary.value ?: SubsidiaryContractSubsidiary()
        listOf(current.content1, current.content2, current.content3).forEachIndexed { i, content ->
            val index = i + 1
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable {
                        // The event name and the full current record go with the tap, so the edit
                        // page can show the other slots and report back to this instance.
                        onNavigate(
                            ROUTE_CREATE,
                            mapOf(
                                "index" to index, "type" to type.value, "version" to version.value, "bookId" to bookId.longValue,
                                "event" to updateEventName.value.orEmpty(), "subsidiary" to current.toRouteMap()
                            )
                        )
                    }
                    .padding(15.dp)
            ) {
                Text(text = "补充条款模板 $index", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
                Text(
                    text = content.ifBlank { "未填写，点击填写常用补充条款" },
                    modifier = Modifier.padding(top = 6.dp),
                    color = colorResource(if (content.isBlank()) R.color.color_C4C4C4 else R.color.color_606060),
                    fontSize = displayService.getFontSize(13f).sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** The book's supplementary clauses of the contract type and version. */
internal suspend fun loadSubsidiary(
    bookId: MutableLongState,
    type: MutableState<String>,
    version: MutableState<String>,
    subsidiary: MutableState<SubsidiaryContractSubsidiary?>,
    useLoading: Boolean,
) {
    // With useLoading false, the request runs without the dialog and without the matching hide
    // calls.
    if (useLoading) Uni.showLoading("加载中...")
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_GET_SUBSIDIARY,
                mapOf("userId" to userService.user.userId, "bookId" to bookId.longValue, "type" to type.value, "version" to version.value)
            )
        }
        // Any code other than 200 shows the server's msg, or 加载失败 when it is blank, and leaves the
        // current record unchanged.
        if (response.responseCode() == 200) {
            val data = response["data"].asMap().orEmpty()
            subsidiary.value = SubsidiaryContractSubsidiary(
                data["status"].asBoolean(true), data["content1"].asString(), data["content2"].asString(), data["content3"].asString()
            )
        } else {
            Uni.showFailToast(response["msg"].asString().ifBlank { "加载失败" })
        }
    } catch (e: CancellationException) {
        if (useLoading) Uni.hideLoading()
        throw e
    } catch (e: Throwable) {
        logger.error("[ContractSubsidiary] loadSubsidiary error", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
    // Reached after success, a non-200 response or a caught error. The cancel path has already
    // hidden the dialog and rethrown.
    if (useLoading) Uni.hideLoading()
}

internal fun clearUpdateEvent(updateEventName: MutableState<String?>, updateSubscriptionId: MutableState<String?>) {
    val name = updateEventName.value
    val id = updateSubscriptionId.value
    // Unsubscribes only when both the name and the id are non-blank.
    if (!name.isNullOrBlank() && !id.isNullOrBlank()) EventUtil.off(name, id)
    // Nulling both makes a second call do nothing. After this, the edit route is given an empty
    // event name.
    updateEventName.value = null
    updateSubscriptionId.value = null
}
