/*
 * Renders the wholesale trade evaluation form, where a party either completes the trade with a
 * rating or terminates it with a resolution choice, a reason and proof photos. Route params are
 * parsed once into order, car and any existing evaluation, and those evaluation values seed local
 * Compose state for every field. The handler flag decides which star ratings appear and which
 * scores submit requires, while result decides whether the termination section is shown and
 * checked. Both the page's save hook and the bottom button call submit, which validates, asks for
 * confirmation, then passes every value to submitWholesaleEvaluation on the remembered coroutine
 * scope. Both image strips share chooseImages for picking and one preview state for the
 * full-screen dialog.
 */
package cn.valrorio.discover.pages.discover.wholesale.evaluation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeCarCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideStarRating
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.resolveCitywideCar
import cn.valrorio.discover.pages.discover.citywide.common.cwBool
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwStrings
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeGreen
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

/**
 * Upper bound for the photos attached to the rating itself; once reached, chooseImages refuses and
 * the strip hides its add tile.
 */
private const val MAX_EVALUATION_IMAGES = 6
/**
 * Upper bound for termination proof photos, enforced the same way as the evaluation photo limit.
 */
private const val MAX_REASON_IMAGES = 30

/**
 * 批发交易评价页面。
 *
 * 评价页区分“完成交易”和“终止交易”。完成交易时进入正式评价，终止交易时补充终止方式、
 * 原因说明和凭证图片。买家、卖家的评分项不同，因此本页会根据当前角色动态显示表单。
 */
@Composable
fun DiscoverWholesaleEvaluationPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val route = remember(params) { citywideRouteData(params) }
    val order = remember(route) { route.cwMap("order") }
    val car = remember(route, order) { resolveCitywideCar(route) }
    val evaluate = remember(route) { route.cwMap("evaluate") }
    val currentUserId = userService.runtimeUserId
    // True when the route says so explicitly or when the order's handler userId equals the
    // signed-in user; it selects the single reliability rating labelled for the buyer instead of
    // the two seller ratings.
    val handler = route.cwBool("handler") || order.cwMap("handler").cwLong("userId") == currentUserId
    // 页面同时兼容新评价和详情回传的修改流程。卖家评买家看靠谱程度，买家评卖家看诚信与服务。
    val isEditing = route.cwText("type") == "修改"

    // Seeded from the existing evaluation, then from the route, then defaulting to "成功", so a
    // fresh page opens on completion unless the caller asked for termination.
    var result by remember {
        mutableStateOf(
            evaluate.cwText("result").ifBlank { route.cwText("result").ifBlank { "成功" } }
        )
    }
    // These remember calls take no keys, so each field is read from evaluate only on first
    // composition; later param changes recompute route but leave typed values untouched.
    var solutionType by remember { mutableStateOf(evaluate.cwText("solutionType")) }
    var terminationReason by remember { mutableStateOf(evaluate.cwText("terminationReason")) }
    // Scores arrive as longs and are narrowed to Int; zero means unrated and is what submit
    // rejects.
    var creditScore by remember { mutableIntStateOf(evaluate.cwLong("chengxin").toInt()) }
    var serviceScore by remember { mutableIntStateOf(evaluate.cwLong("fuwu").toInt()) }
    var reliabilityScore by remember { mutableIntStateOf(evaluate.cwLong("kaopu").toInt()) }
    var remarks by remember { mutableStateOf(evaluate.cwText("remarks")) }
    var anonymous by remember { mutableStateOf(evaluate.cwBool("cryptonym")) }
    var evaluationImages by remember { mutableStateOf(evaluate.cwStrings("imgList")) }
    var reasonImages by remember { mutableStateOf(evaluate.cwStrings("reasonImgList")) }
    var previewImages by remember { mutableStateOf<List<String>>(emptyList()) }
    var previewIndex by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Editing wins over result, so an edit of a terminated trade still reads "修改评价"; otherwise the
    // title follows the current result choice.
    val title = if (isEditing) "修改评价" else if (result == "成功") "完成交易" else "终止交易"
    // Every editable value is passed in, with route as the reset key, and the result feeds
    // CitywideTradePage below.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(
            result, solutionType, terminationReason,
            creditScore, serviceScore, reliabilityScore,
            remarks, anonymous, evaluationImages, reasonImages
        ),
        resetKey = route
    )

    // Picks images up to the remaining quota and appends them to current. Example: max 6 and 4
    // images gives a picker count of 2; at 6 images it only shows the limit toast.
    fun chooseImages(current: List<String>, max: Int, update: (List<String>) -> Unit) {
        val remaining = max - current.size
        if (remaining <= 0) {
            Uni.showToast("最多上传${max}张照片")
            return
        }
        Uni.chooseImage(count = remaining) { uris ->
            if (uris.isEmpty()) return@chooseImage
            // current is the list captured when the picker opened, so the new list is that
            // snapshot plus the picked uris.
            scope.launch { update(current + uris) }
        }
    }

    // Checks run in a fixed order and stop at the first failure with its toast, so only one
    // message shows per tap.
    fun submit() {
        // Termination checks apply only when result is "失败"; a completed trade never needs a
        // solution or reason.
        if (result == "失败" && solutionType.isBlank()) {
            Uni.showToast("请选择终止交易的解决方式")
            return
        }
        if (result == "失败" && terminationReason.isBlank()) {
            Uni.showToast("请填写终止交易原因及说明")
            return
        }
        if (handler && reliabilityScore == 0) {
            Uni.showToast("请给对方靠谱评分")
            return
        }
        // For the non-handler both scores are required. Example: credit 0 and service 3 shows the
        // credit message; both 0 also shows the credit message, since credit is tested first.
        if (!handler && (creditScore == 0 || serviceScore == 0)) {
            Uni.showToast(if (creditScore == 0) "请给对方诚信评分" else "请给对方服务评分")
            return
        }
        // Only blankness is checked here; the 500 character cap is enforced by the text field
        // instead.
        if (remarks.isBlank()) {
            Uni.showToast("请给对方评价")
            return
        }
        // The confirm dialog text and button both follow result, so the user confirms the exact
        // action being sent.
        val actionText = if (result == "成功") "确定完成交易吗？" else "确定终止交易吗？"
        Uni.showModal(
            content = actionText,
            showCancel = true,
            confirmText = if (result == "成功") "确定完成" else "确定终止"
        ) { confirm ->
            if (!confirm.confirm) return@showModal
            // submitWholesaleEvaluation closes the page through onBack only when the server accepts
            // the evaluation; on failure the entered values stay.
            scope.launch {
                // Values are read from state when the coroutine runs, after confirmation, so they
                // match what the form showed at that moment.
                submitWholesaleEvaluation(
                    evaluate = evaluate,
                    onBack = onBack,
                    order = order,
                    userId = currentUserId,
                    result = result,
                    solutionType = solutionType,
                    terminationReason = terminationReason,
                    reasonImages = reasonImages,
                    reliabilityScore = reliabilityScore,
                    creditScore = creditScore,
                    serviceScore = serviceScore,
                    remarks = remarks,
                    evaluationImages = evaluationImages,
                    anonymous = anonymous
                )
            }
        }
    }

    // onSave is wired to submit, so saving from the page frame goes through the same validation
    // and confirmation as the bottom button.
    CitywideTradePage(
        title = title,
        onBack = onBack,
        hasUnsavedChanges = hasUnsavedChanges,
        onSave = ::submit
    ) {
        Box(Modifier.fillMaxSize().customKeyboardPan(), contentAlignment = Alignment.TopStart) {
            // The bottom padding keeps the last fields from sitting under the action bar, which is
            // aligned to the bottom of the same Box.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 76.dp)) {
                CitywideTradeCarCard(car)
                Spacer(Modifier.height(10.dp))
                Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                    Text("本次交易结果", color = colorResource(R.color.color_606060), fontSize = 14.sp)
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        ResultButton("完成交易", result == "成功", CitywideTradeGreen, Modifier.weight(1f)) { result = "成功" }
                        // Switching result only changes state; termination fields and images keep
                        // their values if the user switches back.
                        ResultButton("终止交易", result == "失败", CitywideTradeRed, Modifier.weight(1f)) { result = "失败" }
                    }
                }
                // The whole termination block is composed only for "失败", matching the checks in
                // submit.
                if (result == "失败") {
                    Spacer(Modifier.height(10.dp))
                    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                        Text("终止交易的解决方式", color = colorResource(R.color.color_333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // Each option stores its string code in solutionType; a blank value
                        // matches no option, which submit reports as missing.
                        SolutionOption("0", "扣除卖家保证金赔偿给买家", solutionType) { solutionType = it }
                        SolutionOption("1", "扣除买家保证金赔偿给卖家", solutionType) { solutionType = it }
                        SolutionOption("2", "双方已自行解决，不需要扣除保证金", solutionType) { solutionType = it }
                        OutlinedTextField(
                            value = terminationReason,
                            onValueChange = { if (it.length <= 500) terminationReason = it },
                            placeholder = { Text("终止交易原因及说明（必填）") },
                            modifier = Modifier.fillMaxWidth().height(120.dp).padding(top = 10.dp)
                        )
                        EvaluationImageStrip(
                            images = reasonImages,
                            max = MAX_REASON_IMAGES,
                            onAdd = { chooseImages(reasonImages, MAX_REASON_IMAGES) { reasonImages = it } },
                            onDelete = {
                                reasonImages = reasonImages.toMutableList().apply { removeAt(it) }
                            },
                            onPreview = {
                                previewImages = reasonImages
                                previewIndex = it
                            }
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The handler rates only reliability, while the other side rates both credit and
                // service, mirroring the checks in submit.
                if (handler) {
                    CitywideStarRating("给买家的靠谱程度评分", reliabilityScore) { reliabilityScore = it }
                } else {
                    CitywideStarRating("给卖家提供的信息诚信评分", creditScore) { creditScore = it }
                    CitywideStarRating("给卖家的服务评分", serviceScore) { serviceScore = it }
                }
                OutlinedTextField(
                    value = remarks,
                    onValueChange = { if (it.length <= 500) remarks = it },
                    placeholder = { Text("评价说明 (9-500个字符)") },
                    modifier = Modifier.fillMaxWidth().height(140.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)
                )
                Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp)) {
                    EvaluationImageStrip(
                        images = evaluationImages,
                        max = MAX_EVALUATION_IMAGES,
                        onAdd = { chooseImages(evaluationImages, MAX_EVALUATION_IMAGES) { evaluationImages = it } },
                        onDelete = {
                            evaluationImages = evaluationImages.toMutableList().apply { removeAt(it) }
                        },
                        onPreview = {
                            previewImages = evaluationImages
                            previewIndex = it
                        }
                    )
                    // The whole row toggles anonymous, so tapping the label works as well as
                    // tapping the checkbox.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { anonymous = !anonymous }
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = anonymous,
                            onCheckedChange = { anonymous = it },
                            colors = CheckboxDefaults.colors(checkedColor = CitywideTradeRed)
                        )
                        Text("匿名评价", color = colorResource(R.color.color_333333), fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
            // The button label follows result, and it shares submit with the page's save hook.
            CitywideTradeBottomActions(
                primaryText = if (result == "成功") "确定完成" else "确定终止",
                onPrimary = ::submit,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
    // The dialog exists only while previewImages is non-empty; dismissing clears the list, which
    // removes it.
    if (previewImages.isNotEmpty()) {
        ImagePreviewDialog(previewImages, previewIndex) { previewImages = emptyList() }
    }
}

/**
 * A selected option is a filled button in its color with white text; an unselected one is outlined
 * with colored text, so exactly one result always looks chosen.
 */
@Composable
private fun ResultButton(
    text: String,
    selected: Boolean,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    if (selected) {
        Button(onClick = onClick, modifier = modifier.height(42.dp), colors = ButtonDefaults.buttonColors(containerColor = color)) {
            Text(text, color = Color.White)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier.height(42.dp)) {
            Text(text, color = color)
        }
    }
}

/**
 * Draws a radio-style row from text glyphs; it is active when selected equals this option's value,
 * and a tap reports the value to onSelect.
 */
@Composable
private fun SolutionOption(value: String, text: String, selected: String, onSelect: (String) -> Unit) {
    val active = selected == value
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(value) }.padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(if (active) "●" else "○", color = if (active) CitywideTradeRed else colorResource(R.color.color_999999), fontSize = 20.sp)
        Text(text, Modifier.padding(start = 9.dp), color = colorResource(R.color.color_333333), fontSize = 13.sp)
    }
}

/**
 * Lays out thumbnails in a horizontally scrolling row. Each thumbnail opens a preview by index and
 * has a corner control that deletes by index; callers own the list and apply both callbacks.
 */
@Composable
private fun EvaluationImageStrip(
    images: List<String>,
    max: Int,
    onAdd: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        images.forEachIndexed { index, url ->
            Box(contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    url,
                    null,
                    Modifier.size(82.dp).clip(RoundedCornerShape(7.dp)).clickable { onPreview(index) },
                    contentScale = ContentScale.Crop
                )
                Text(
                    "×",
                    Modifier.align(Alignment.TopEnd)
                        .background(CitywideTradeRed, RoundedCornerShape(bottomStart = 7.dp))
                        .clickable { onDelete(index) }
                        .padding(horizontal = 6.dp),
                    color = Color.White,
                    fontSize = 17.sp
                )
            }
        }
        // The add tile shows only below max, so at the limit the user cannot reach the picker from
        // here.
        if (images.size < max) {
            Box(
                Modifier.size(82.dp).clip(RoundedCornerShape(7.dp)).background(colorResource(R.color.color_EDEDED)).clickable { onAdd() },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("+", color = colorResource(R.color.color_999999), fontSize = 28.sp)
                    Text("上传照片", color = colorResource(R.color.color_999999), fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * Alias entry point that forwards every argument unchanged to DiscoverWholesaleEvaluationPage.
 */
@Composable
fun EvaluationPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = DiscoverWholesaleEvaluationPage(params, onBack, onNavigate)
