/*
 * Renders a form for binding a Ks account (account name, account, fan count and a page
 * screenshot), prefilled from the optional "info" navigation parameter. The page composable parses
 * that parameter once per params map through toKsInfoFormOrNull and keeps the whole form in one
 * state object. Each input row writes back by copying the form with one field changed. Submitting
 * runs validateForm, then a confirmation modal, then passes the form and submitting states to a
 * suspending doSubmit overload on the composition scope. Choosing an image passes the picked path
 * and states to a suspending chooseAndUploadImage overload in the same way.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsInfoForm
import cn.valrorio.payment.models.asMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 绑定快手账号页面。
 *
 * 参数 info 可携带 [KsAccount] 或 [KsInfoForm] 用于预填表单；未传时使用空表单。
 */

private val KsInfoRed = Color(0xFFC40000)
private val KsInfoWhite = Color(0xFFFFFFFF)
private val logger = Logger("PaymentLiveStreamingKsInfoPage")

@Composable
fun PaymentLiveStreamingKsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()

    // Keyed on params, so these values are recomputed only when a different (non-equal) params map
    // arrives, not on every recomposition.
    val infoFromInitialParams = remember(params) { params["info"] }
    val initKsInfoForm = remember(params) { toKsInfoFormOrNull(infoFromInitialParams) }
    // 明确传入 info 但解析失败视为参数错误，提示后延迟返回
    val hasInitInfo = remember(params) { params.containsKey("info") }
    // Only an info key that is present but cannot be parsed counts as invalid. {} gives an empty
    // form and stays valid, while {"info": null} or an info that converts to an empty map both
    // parse to null and flag the page.
    val invalidParams = remember(params) {
        hasInitInfo && initKsInfoForm == null
    }
    // The state holder is keyed on params too, so a new params map replaces any edits with the
    // freshly parsed form. ksInfoForm is a delegate, so every assignment below writes this same
    // state that the suspending helpers receive.
    val ksInfoFormState = remember(params) { mutableStateOf(initKsInfoForm ?: KsInfoForm()) }
    var ksInfoForm by ksInfoFormState
    // Unkeyed, so the submitting and uploading flags survive a params change. The MutableState
    // objects, not their current values, are handed to the suspending helpers.
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val uploadingImageState = remember { mutableStateOf(false) }
    val uploadingImage by uploadingImageState

    // cardBgColor and dividerColor resolve to the same color resource.
    val cardBgColor = colorResource(id = R.color.color_DCDCDC)
    val whiteColor = colorResource(id = R.color.color_FFFFFF)
    val blackColor = colorResource(id = R.color.color_000000)
    val nameColor = colorResource(id = R.color.color_333333)
    val hintColor = colorResource(id = R.color.color_8B8B8B)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)

    // 路由参数错误时提示并延迟返回
    LaunchedEffect(invalidParams) {
        if (invalidParams) {
            Uni.showFailToast("页面参数错误")
            // The 300 ms delay gives the toast time to appear before onBack leaves the page. The
            // effect reruns only when invalidParams changes, so the toast shows once per invalid
            // params.
            delay(300)
            onBack()
        }
    }

    // Clears Compose focus and also calls Uni.hideKeyboard, so no field keeps focus when a modal
    // or the image picker opens.
    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // 表单校验：按字段依次提示，全部通过才允许提交
    fun validateForm(): Boolean {
        // Checks run in on-screen order and stop at the first failure, so only one toast appears.
        // Because of trim(), whitespace-only input such as "  " counts as empty. fans is only
        // checked for being non-blank, not for being numeric.
        if (ksInfoForm.ksName.trim().isEmpty()) {
            Uni.showToast("请输入快手账号名称")
            return false
        }
        if (ksInfoForm.ksAccount.trim().isEmpty()) {
            Uni.showToast("请输入快手账号")
            return false
        }
        if (ksInfoForm.fans.trim().isEmpty()) {
            Uni.showToast("请输入粉丝数")
            return false
        }
        if (ksInfoForm.img.trim().isEmpty()) {
            Uni.showToast("请上传快手账号页完整截图")
            return false
        }
        return true
    }

    // 提交表单：校验通过并确认后提交
    fun doSubmit() {
        // Ignores taps while a submission is flagged as running. Both the title-bar text and the
        // bottom bar call this.
        if (submitting) return
        hideKeyboard()
        // Validation runs after the keyboard is hidden and before the modal, so an incomplete form
        // never reaches the confirmation dialog.
        if (!validateForm()) return
        Uni.showModal(
            title = "提示",
            content = "确定提交吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { res ->
            if (!res.confirm) return@showModal
            // With three arguments this resolves to the suspending doSubmit overload, not a
            // recursive call to this local function. It runs on the composition-bound scope, so
            // leaving the page cancels it.
            scope.launch { doSubmit(onBack, submittingState, ksInfoFormState) }
        }
    }

    // 选择图片并上传，上传期间忽略重复点击
    fun chooseAndUploadImage() {
        // Returns early while an upload is flagged, so a second tap cannot open another picker.
        if (uploadingImage) return
        hideKeyboard()
        Uni.chooseImage(count = 1) { images ->
            val filePath = images.firstOrNull().orEmpty()
            // A missing first entry becomes "" through orEmpty(), so cancelling the picker leaves
            // the form unchanged.
            if (filePath.isBlank()) return@chooseImage
            // Same overload resolution as in doSubmit: this calls the suspending three-argument
            // chooseAndUploadImage with the path and the two states.
            scope.launch { chooseAndUploadImage(filePath, uploadingImageState, ksInfoFormState) }
        }
    }

    // The nav bar sits above a content Box that takes all remaining height through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(cardBgColor)
    ) {
        // 顶部标题栏
        NavBar(
            title = "绑定快手账号",
            navBackgroundColor = whiteColor,
            titleColor = nameColor,
            backIconColor = nameColor,
            onBackClick = onBack,
            rightButton = {
                Text(
                    text = "提交审核",
                    color = nameColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(end = 10.dp).clickable { doSubmit() }
                )
            }
        )

        // 内容区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(cardBgColor)
        ) {
            // Only this inner Column scrolls; the bottom bar is drawn over it inside the same Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .background(cardBgColor)
            ) {
                // 快手账号名称
                KsInfoTextInputRow(
                    label = "快手账号名称",
                    value = ksInfoForm.ksName,
                    placeholder = "请输入快手账号名称",
                    maxLen = 100,
                    whiteColor = whiteColor,
                    blackColor = blackColor,
                    hintColor = hintColor,
                    dividerColor = dividerColor,
                    onValueChange = { ksInfoForm = ksInfoForm.copy(ksName = it) }
                )

                // 快手账号
                KsInfoTextInputRow(
                    label = "快手账号",
                    value = ksInfoForm.ksAccount,
                    placeholder = "请输入快手账号",
                    maxLen = 100,
                    whiteColor = whiteColor,
                    blackColor = blackColor,
                    hintColor = hintColor,
                    dividerColor = dividerColor,
                    onValueChange = { ksInfoForm = ksInfoForm.copy(ksAccount = it) }
                )

                // 粉丝数
                KsInfoTextInputRow(
                    label = "粉丝数",
                    value = ksInfoForm.fans,
                    placeholder = "请输入粉丝数",
                    maxLen = 100,
                    whiteColor = whiteColor,
                    blackColor = blackColor,
                    hintColor = hintColor,
                    dividerColor = dividerColor,
                    onValueChange = { ksInfoForm = ksInfoForm.copy(fans = it) }
                )

                // 快手账号页完整截图
                KsInfoImageRow(
                    img = ksInfoForm.img,
                    whiteColor = whiteColor,
                    blackColor = blackColor,
                    hintColor = hintColor,
                    dividerColor = dividerColor,
                    onClick = { chooseAndUploadImage() }
                )

                // Leaves room at the end of the scroll content so the last row can scroll clear of
                // the overlaid bottom submit bar.
                Spacer(modifier = Modifier.height(100.dp))
            }

            // 底部固定提交按钮
            KsInfoBottomSubmitBar(
                whiteColor = whiteColor,
                dividerColor = dividerColor,
                onSubmit = { doSubmit() },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * 文本输入行，输入内容按 [maxLen] 截断。
 */
@Composable
private fun KsInfoTextInputRow(
    label: String,
    value: String,
    placeholder: String,
    maxLen: Int,
    whiteColor: Color,
    blackColor: Color,
    hintColor: Color,
    dividerColor: Color,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(whiteColor)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = blackColor,
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Every edit passes through take(maxLen). Pasting 150 characters into a field with maxLen
        // 100 keeps only the first 100 before the form is updated.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLen)) },
            modifier = Modifier
                .weight(1f)
                .height(35.dp)
                .padding(start = 12.dp),
            textStyle = TextStyle(
                color = blackColor,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            singleLine = true,
            cursorBrush = SolidColor(KsInfoRed),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder appears only for an exactly empty value. A single space
                    // hides it, even though validateForm would reject that value.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = hintColor,
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The real text field is drawn in the same end-aligned Box as the placeholder,
                    // so the typed text starts where the hint was.
                    innerTextField()
                }
            }
        )
    }
    // The divider sits below the row, outside the row's fixed 55dp height.
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}

/**
 * 图片选择上传行。
 * 未上传时显示「请上传」占位文本；已上传时显示 45×45 缩略图，整行可点击重新选择。
 */
@Composable
private fun KsInfoImageRow(
    img: String,
    whiteColor: Color,
    blackColor: Color,
    hintColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 15dp side padding is part of the tap area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(whiteColor)
            .clickable { onClick() }
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "快手账号页完整截图",
            modifier = Modifier.weight(1f),
            color = blackColor,
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Uses the same trim() test as validateForm, so a whitespace-only img shows "请上传" and is
        // also rejected on submit.
        if (img.trim().isNotEmpty()) {
            ImageThumb(
                src = img,
                imageWidth = 45.dp,
                imageHeight = 45.dp,
                objectFit = ContentScale.Crop,
                modifier = Modifier.padding(end = 8.dp).size(45.dp)
            )
        } else {
            Text(
                text = "请上传",
                modifier = Modifier.padding(end = 8.dp),
                color = hintColor,
                fontSize = displayService.getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Icon(symbol = "\ueac3", iconSize = 14f, iconColor = blackColor)
    }
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}

/**
 * 底部固定提交按钮。
 */
@Composable
private fun KsInfoBottomSubmitBar(
    dividerColor: Color,
    whiteColor: Color,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller aligns this Column to the bottom of the content Box. navigationBarsPadding keeps
    // the button above the system navigation bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(whiteColor)
            .navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The button takes 86.7% of the row width. A 21dp corner radius on a 42dp height makes
            // both ends fully round.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(KsInfoRed)
                    .clickable { onSubmit() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "提交审核",
                    color = KsInfoWhite,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * 把导航参数中的 info 解析成 [KsInfoForm]。
 * 支持 [KsInfoForm]、[KsAccount] 与可经 [asMap] 转换的值；无法解析时返回 null，由调用方决定如何处理。
 */
private fun toKsInfoFormOrNull(value: Any?): KsInfoForm? {
    // Cases are tried in order: null, then an existing form returned as is, then a KsAccount
    // copied field by field (id, ksName, ksAccount, fans, img), then any value asMap can convert.
    if (value == null) return null
    if (value is KsInfoForm) return value
    if (value is KsAccount) return KsInfoForm(
        id = value.id,
        ksName = value.ksName,
        ksAccount = value.ksAccount,
        fans = value.fans,
        img = value.img
    )
    val map = asMap(value) ?: return null
    // A null or empty map is treated as unparseable input, so the page reports a parameter error
    // rather than showing a blank form.
    if (map.isEmpty()) return null
    return KsInfoForm(map)
}
