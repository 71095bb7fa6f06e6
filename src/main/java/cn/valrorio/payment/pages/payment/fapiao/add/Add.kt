/*
 * Shows a form for one invoice header with four required fields, seeded from the map the page
 * receives, and lets the user save it or, when its id is positive, delete it. AddTaitouPage
 * creates the four field states and an isLoading flag and passes the holders themselves into
 * onSave, onDelete and doDelete, so each request reads the text current when it runs. Both actions
 * show a loading indicator, run the call on the IO dispatcher and check the response code. On
 * success they show a toast, wait in pauseThenBack, fire a sticky update event and navigate back.
 * isLoading disables the save and delete controls during a request and is cleared in finally
 * whatever the outcome.
 */
package cn.valrorio.payment.pages.payment.fapiao.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.TaitouItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Marks required fields, colours the cursor and fills the main save button.
 */
private val InvoiceRed = Color(0xFFC40000)
private val WhiteText = Color(0xFFFFFFFF)
private val logger = Logger("AddTaitouPage")

/**
 * Every remembered value is keyed on params, so a new params map reseeds the fields and drops
 * unsaved edits, while recompositions with the same map keep what the user typed.
 */
@Composable
fun AddTaitouPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // The resolved item's id decides whether delete is offered and whether a save is reported as
    // an add or an update.
    val item = remember(params) { params.toTaitouItem() }
    val id = item.id

    val name = remember(params) { mutableStateOf(item.name) }
    val taxNo = remember(params) { mutableStateOf(item.taxNo) }
    val phone = remember(params) { mutableStateOf(item.phone) }
    val email = remember(params) { mutableStateOf(item.email) }
    val isLoading = remember(params) { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val navTextColor = colorResource(R.color.color_000000)
    val primaryTextColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val deleteColor = colorResource(R.color.color_A9A9A9)

    // The inner form column takes weight 1, so it fills the space under NavBar and the buttons sit
    // just below the last field.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(pageBackground)
    ) {
        // Three paths reach onSave: the title-bar text, the unsaved-changes save callback and the
        // bottom button. All of them share the same validation and isLoading guard, so a second
        // path cannot start a parallel request. The unsaved-changes check watches the four current
        // texts and uses item as its reset key.
        NavBar(
            title = "新增抬头",
            navBackgroundColor = white,
            titleColor = navTextColor,
            backIconColor = navTextColor,
            onBackClick = onBack,
            rightButton = {
                Text(
                    text = "保存",
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    color = navTextColor,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(end = 14.dp)
                        .clickable(enabled = !isLoading.value) {
                            onSave(
                                scope = scope,
                                name = name,
                                taxNo = taxNo,
                                phone = phone,
                                email = email,
                                isLoading = isLoading,
                                taitouId = id,
                                onBack = onBack
                            )
                        }
                )
            },
            confirmUnsavedChanges = rememberHasUnsavedChanges(
                listOf(name.value, taxNo.value, phone.value, email.value),
                resetKey = item
            ),
            onSaveUnsavedChanges = {
                onSave(
                    scope = scope,
                    name = name,
                    taxNo = taxNo,
                    phone = phone,
                    email = email,
                    isLoading = isLoading,
                    taitouId = id,
                    onBack = onBack
                )
            }
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBackground)
        ) {
            // Each row writes straight into its own state, and those states are what validate and
            // the requests later read.
            TaitouInputRow(
                label = "企业名称",
                value = name.value,
                primaryTextColor = primaryTextColor,
                placeholderColor = placeholderColor,
                dividerColor = dividerColor,
                cardBackground = white,
                onValueChange = { name.value = it }
            )
            // Uses an ASCII keyboard because the tax number is typed as letters and digits, not
            // free text.
            TaitouInputRow(
                label = "纳税人识别号",
                value = taxNo.value,
                primaryTextColor = primaryTextColor,
                placeholderColor = placeholderColor,
                dividerColor = dividerColor,
                cardBackground = white,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next
                ),
                onValueChange = { taxNo.value = it }
            )
            TaitouInputRow(
                label = "联系电话",
                value = phone.value,
                primaryTextColor = primaryTextColor,
                placeholderColor = placeholderColor,
                dividerColor = dividerColor,
                cardBackground = white,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                onValueChange = { phone.value = it }
            )
            // The last field uses Done instead of Next, because no field follows it.
            TaitouInputRow(
                label = "电子发票收件邮箱",
                value = email.value,
                primaryTextColor = primaryTextColor,
                placeholderColor = placeholderColor,
                dividerColor = dividerColor,
                cardBackground = white,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done
                ),
                onValueChange = { email.value = it }
            )

            // Delete is shown only for an existing record. A new header with id 0 gets just the
            // save button, which then spans the row.
            TaitouActionButtons(
                showDelete = id > 0L,
                isLoading = isLoading.value,
                deleteButtonColor = deleteColor,
                onDelete = {
                    onDelete(
                        scope = scope,
                        isLoading = isLoading,
                        taitouId = id,
                        name = name,
                        taxNo = taxNo,
                        phone = phone,
                        email = email,
                        onBack = onBack
                    )
                },
                onSave = {
                    onSave(
                        scope = scope,
                        name = name,
                        taxNo = taxNo,
                        phone = phone,
                        email = email,
                        isLoading = isLoading,
                        taitouId = id,
                        onBack = onBack
                    )
                }
            )
        }
    }
}

/**
 * Draws one fixed 52dp row. It has a 138dp label area with a red asterisk, a right-aligned
 * single-line field taking the rest of the width, and a hairline divider at the bottom.
 */
@Composable
private fun TaitouInputRow(
    label: String,
    value: String,
    primaryTextColor: Color,
    placeholderColor: Color,
    dividerColor: Color,
    cardBackground: Color,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
    onValueChange: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(cardBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.width(138.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = primaryTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "*",
                    fontSize = getDisplayService().getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold,
                    color = InvoiceRed,
                    modifier = Modifier.padding(start = 5.dp)
                )
            }
            // The weight lets the field take whatever width remains after the label area and
            // padding, and its text is aligned to the end so it lines up with the placeholder.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .height(35.dp)
                    .padding(start = 15.dp, end = 15.dp),
                singleLine = true,
                textStyle = TextStyle(
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.End
                ),
                cursorBrush = SolidColor(InvoiceRed),
                keyboardOptions = keyboardOptions,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The placeholder is drawn only while the value is empty. innerTextField
                        // is drawn after it in the same Box, so the cursor shows on top of the
                        // hint.
                        if (value.isEmpty()) {
                            Text(
                                text = "请输入",
                                fontSize = getDisplayService().getFontSize(15f).sp,
                                color = placeholderColor
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }

        // The inner Row took weight 1, so the divider fits inside the 52dp height and doesn't grow
        // the row.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}

/**
 * Both buttons are disabled while isLoading is true, which stops double taps from starting a
 * second request before the first ends.
 */
@Composable
private fun TaitouActionButtons(
    showDelete: Boolean,
    isLoading: Boolean,
    deleteButtonColor: Color,
    onDelete: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 65.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The delete button has a fixed 115dp width, and the save button has weight 1, so save
        // narrows when delete is present.
        if (showDelete) {
            Row(
                modifier = Modifier
                    .padding(start = 17.5.dp)
                    .width(115.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(deleteButtonColor)
                    .clickable(enabled = !isLoading) { onDelete() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "删除",
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    color = WhiteText,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Row(
            modifier = Modifier
                .padding(start = 17.5.dp, end = 17.5.dp)
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(InvoiceRed)
                .clickable(enabled = !isLoading) { onSave() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "保存",
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = WhiteText,
                fontWeight = FontWeight.Bold
            )
        }
    }
}


/**
 * Checks the fields in screen order and stops at the first blank one, so only one toast shows.
 * Trimming makes whitespace-only input count as empty. For example, name "  " and taxNo "" produce
 * only the company-name toast. No format of phone, email or tax number is checked.
 */
private fun validate(
    name: MutableState<String>,
    taxNo: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>
): Boolean {
    return when {
        name.value.trim().isEmpty() -> {
            Uni.showToast("请填写企业名称")
            false
        }

        taxNo.value.trim().isEmpty() -> {
            Uni.showToast("请填写纳税人识别号")
            false
        }

        phone.value.trim().isEmpty() -> {
            Uni.showToast("请填写联系电话")
            false
        }

        email.value.trim().isEmpty() -> {
            Uni.showToast("请填写电子发票收件邮箱")
            false
        }

        else -> true
    }
}

/**
 * id falls back to taitouId. Delete passes no id, so the original one is sent, while save passes
 * the id the server returned. Every text is trimmed, and the tax number appears under both "taxNo"
 * and "number".
 */
private fun buildCurrentTaitouMap(
    taitouId: Long,
    name: MutableState<String>,
    taxNo: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    id: Long = taitouId
): Map<String, Any> {
    return mapOf(
        "id" to id,
        "name" to name.value.trim(),
        "taxNo" to taxNo.value.trim(),
        "number" to taxNo.value.trim(),
        "phone" to phone.value.trim(),
        "email" to email.value.trim()
    )
}

/** Pauses so the success toast shows, then hands back [onBack]; a page already left during the pause gets none. */
private suspend fun pauseThenBack(onBack: () -> Unit): () -> Unit = try {
    delay(1000)
    onBack
} catch (e: CancellationException) {
    // The page was already left during the pause, so the event still fires without a second
    // back navigation.
    {}
}

/**
 * Posts a sticky event so a listener that subscribes later still gets the change. The id is read
 * from the payload with taitouId as the fallback, and the current time is added as "token". The
 * event is fired before onBack, so it is posted before navigation.
 */
private fun notifyUpdatedAndBack(
    taitouId: Long,
    onBack: () -> Unit,
    action: String,
    taitou: Map<String, Any>
) {
    EventUtil.fireSticky(
        "fapiao.taitou.updated",
        mapOf(
            "action" to action,
            "id" to (taitou["id"].asLong(taitouId)),
            "taitou" to taitou,
            "token" to System.currentTimeMillis()
        )
    )
    onBack()
}

/**
 * validate runs before the isLoading check, so a tap during a request can still show a
 * missing-field toast. isLoading is set before launch, which makes a second tap in the same frame
 * return early.
 */
private fun onSave(
    scope: CoroutineScope,
    name: MutableState<String>,
    taxNo: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    isLoading: MutableState<Boolean>,
    taitouId: Long,
    onBack: () -> Unit
) {
    if (!validate(
            name,
            taxNo,
            phone,
            email
        )
    ) return
    if (isLoading.value) return
    isLoading.value = true
    Uni.showLoading()
    // The scope belongs to the composition, so leaving the page cancels this coroutine and sends
    // it into the CancellationException branch.
    scope.launch {
        try {
            // The call receives the MutableState holders, not copies, so it sees the field text as
            // it stands when it runs on the IO thread.
            val response = withContext(Dispatchers.IO) {
                saveTaitouResponse(
                    taitouId = taitouId,
                    nameDelegate = name,
                    taxNoDelegate = taxNo,
                    phoneDelegate = phone,
                    emailDelegate = email
                )
            }
            // The indicator is hidden before the code is checked, so it is cleared on both the
            // failure and the success path.
            Uni.hideLoading()
            // A non-200 code shows the server message, or the default text, and returns. finally
            // still resets isLoading, so the user can retry.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("保存失败"))
                return@launch
            }

            Uni.showSuccessToast("保存成功")
            // The one-second pause sits between the toast and the event, and cancellation during
            // it yields a no-op instead of onBack.
            val leave = pauseThenBack(onBack)
            val responseDataMap = response["data"].asMap()
            // The id comes from data.id, then the top-level id, then taitouId. For example, adding
            // with taitouId 0 and data {"id":57} reports 57. With only a top-level id of 9 it
            // reports 9, and with neither it reports 0.
            val savedTaitouId = responseDataMap?.get("id").asLong(response["id"].asLong(taitouId))
            notifyUpdatedAndBack(
                taitouId = taitouId,
                onBack = leave,
                action = if (taitouId > 0L) "update" else "add",
                taitou = buildCurrentTaitouMap(
                    taitouId = taitouId,
                    name = name,
                    taxNo = taxNo,
                    phone = phone,
                    email = email,
                    id = savedTaitouId
                )
            )
        } catch (e: CancellationException) {
            // Rethrows after hiding the indicator, so cancellation propagates instead of being
            // logged and toasted as a network failure.
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Any other failure, including one thrown by the save call, is logged and shown as a
            // generic network toast. The page stays open for another attempt.
            logger.error("[AddTaitouPage] save failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every exit path, including cancellation, so the buttons never stay disabled
            // after a request ends.
            isLoading.value = false
        }
    }
}

/**
 * Asks for confirmation first, and only a confirmed result starts the request. Cancelling the
 * dialog leaves the page and isLoading untouched.
 */
private fun onDelete(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    taitouId: Long,
    name: MutableState<String>,
    taxNo: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    onBack: () -> Unit
) {
    Uni.showModal(
        content = "确定删除此抬头吗？",
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            doDelete(
                scope = scope,
                isLoading = isLoading,
                taitouId = taitouId,
                name = name,
                taxNo = taxNo,
                phone = phone,
                email = email,
                onBack = onBack
            )
        }
    }
}

/**
 * Follows the same loading, response-check and cancellation steps as onSave but skips validation,
 * because deletion needs only the id.
 */
private fun doDelete(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    taitouId: Long,
    name: MutableState<String>,
    taxNo: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    onBack: () -> Unit
) {
    if (isLoading.value) return
    isLoading.value = true
    Uni.showLoading()
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                // Only the id is sent, so unsaved edits in the fields don't affect what is
                // deleted.
                deleteTaitouResponse(taitouId = taitouId)
            }
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("删除失败"))
                return@launch
            }

            Uni.showSuccessToast("删除成功")
            val leave = pauseThenBack(onBack)
            // The event carries the original id together with the fields' current trimmed text,
            // not any data from the delete response.
            notifyUpdatedAndBack(
                taitouId = taitouId,
                onBack = leave,
                action = "delete",
                taitou = buildCurrentTaitouMap(
                    taitouId = taitouId,
                    name = name,
                    taxNo = taxNo,
                    phone = phone,
                    email = email
                )
            )
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[AddTaitouPage] delete failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            isLoading.value = false
        }
    }
}

// Prefers "taitou", then "data.taitou", then "data", then the params themselves.
private fun Map<String, Any>.toTaitouItem(): TaitouItem {
    // For params {"data":{"taitou":{...}}}, the first lookup misses and the nested map is used. A
    // flat map with no such keys is read as the header itself.
    val data = this["data"].asMap()
    val source = this["taitou"].asMap()
        ?: data?.get("taitou").asMap()
        ?: data
        ?: this
    return TaitouItem(source)
}

/**
 * Reads "code" with "status" as the fallback, so responses that report their result under either
 * key are judged by the same 200 check.
 */
private fun Map<String, Any>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Tries "msg", then "message", then the default. A blank result, such as a msg of only spaces, is
 * still replaced by the default, so the toast never shows empty text.
 */
private fun Map<String, Any>.responseMessage(defaultValue: String): String {
    return this["msg"].asText(this["message"].asText(defaultValue)).ifBlank { defaultValue }
}
