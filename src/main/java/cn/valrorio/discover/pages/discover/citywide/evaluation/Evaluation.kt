/*
 * Shows the citywide car-viewing evaluation screen, collects a sale result, star ratings, a remark
 * of up to 1000 characters and up to six photos, and sends them to citywideService.submitEvaluate.
 * The page composable keeps all form values in remembered Compose state and hands snapshots of
 * them to the private helpers chooseImages and submit, which talk to the Uni dialog, picker and
 * toast APIs. Whether the viewer is the lister decides which ratings are shown and which ones
 * submit requires. Submitting runs in the page's coroutine scope, does the network call on the IO
 * dispatcher and closes the page through onBack only after a successful response.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeCarCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.CitywideStarRating
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.pages.discover.citywide.common.cwBool
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.resolveCitywideCar
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeGreen
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed

import coil.compose.AsyncImage

import cn.valrorio.discover.services.citywideService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upper bound on attached photos, shared by the add tile's visibility check and the picker count
 * in chooseImages.
 */
private const val MAX_EVALUATION_IMAGES = 6

/**
 * Builds the evaluation form from route params and wires its buttons to chooseImages and submit;
 * onNavigate is accepted but not passed anywhere.
 */
@Composable
fun DiscoverCitywideEvaluationPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params so the route data is rebuilt only when a different params map arrives, and
    // the order and car below follow from it.
    val routeData = remember(params) { citywideRouteData(params) }
    val order = remember(routeData) { routeData.cwMap("order") }
    // Prefers the car nested in the order; only when that map is empty does it fall back to
    // resolveCitywideCar on the whole route data.
    val car = remember(order, routeData) {
        val orderCar = order.cwMap("car")
        when {
            orderCar.isNotEmpty() -> orderCar
            else -> resolveCitywideCar(routeData)
        }
    }
    // Read on every recomposition rather than remembered, and passed to submit as the request's
    // userId.
    val currentUserId = getUserService().getRuntimeUserId()
    // The viewer counts as the lister when the route's handler flag is set or when the car's
    // from.userId equals the runtime user id; for example a car posted by user 42 viewed by user
    // 42 gives true.
    val isLister = routeData.cwBool("handler") || car.cwMap("from").cwLong("userId") == currentUserId
    // Holds the raw value sent as result: only the two ResultButtons change it, to either 成功 or
    // 失败, and it starts on 成功.
    var result by remember { mutableStateOf("成功") }
    // A rating of 0 means not yet rated, which submit treats as missing for the ratings the
    // current role must give.
    var ownerOverallRating by remember { mutableIntStateOf(0) }
    var serviceRating by remember { mutableIntStateOf(0) }
    var trustRating by remember { mutableIntStateOf(0) }
    var remark by remember { mutableStateOf("") }
    var evaluationImages by remember { mutableStateOf(listOf<String>()) }
    // A non-empty list opens the preview dialog at the bottom; emptying it closes the dialog.
    var previewImages by remember { mutableStateOf(listOf<String>()) }
    var previewImageIndex by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    CitywideTradePage(title = "评价", onBack = onBack) {
        // The Box lets the bottom action bar sit over the scrolling content instead of after it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .customKeyboardPan(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 76.dp),
            ) {
                CitywideTradeCarCard(car)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF))
                        .padding(15.dp),
                ) {
                    Text(
                        "本次约看车结果",
                        fontSize = 14.sp,
                        color = colorResource(R.color.color_606060),
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ResultButton(
                            text = "销售成功",
                            selected = result == "成功",
                            color = CitywideTradeGreen,
                            modifier = Modifier.weight(1f),
                            onClick = { result = "成功" },
                        )
                        ResultButton(
                            text = "销售失败",
                            selected = result == "失败",
                            color = CitywideTradeRed,
                            modifier = Modifier.weight(1f),
                            onClick = { result = "失败" },
                        )
                    }
                }
                // Listers rate only trust; the other party rates information honesty and service,
                // and only the shown ratings are checked in submit.
                if (isLister) {
                    CitywideStarRating(
                        label = "给本次约看车对方的靠谱程度评分",
                        value = trustRating,
                        onChange = { trustRating = it },
                    )
                } else {
                    CitywideStarRating(
                        label = "给本次约看车对方提供的信息诚信评分",
                        value = ownerOverallRating,
                        onChange = { ownerOverallRating = it },
                    )
                    CitywideStarRating(
                        label = "给本次约看车对方的服务评分",
                        value = serviceRating,
                        onChange = { serviceRating = it },
                    )
                }
                OutlinedTextField(
                    value = remark,
                    onValueChange = {
                        if (it.length <= 1000) {
                            remark = it
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .padding(15.dp),
                    placeholder = { Text("请输入评价内容") },
                    shape = RoundedCornerShape(3.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                        errorBorderColor = Color.Transparent,
                    ),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each thumbnail captures its index from this composition; after a removal the
                    // row recomposes, so later clicks see fresh indices.
                    evaluationImages.forEachIndexed { index, path ->
                        Box {
                            AsyncImage(
                                model = path,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(92.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Passes the current list as the preview source so the
                                        // dialog opens on the tapped photo.
                                        previewImages = evaluationImages
                                        previewImageIndex = index
                                    },
                            )
                            Text(
                                text = "×",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .background(CitywideTradeRed, RoundedCornerShape(bottomStart = 8.dp))
                                    .clickable {
                                        // Builds a new list instead of mutating the held one,
                                        // because the state only notices a new value being
                                        // assigned.
                                        evaluationImages = evaluationImages.toMutableList().apply { removeAt(index) }
                                    }
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                            )
                        }
                    }
                    // The add tile disappears once six photos are attached, so the row never
                    // offers more than the limit.
                    if (evaluationImages.size < MAX_EVALUATION_IMAGES) {
                        Box(
                            modifier = Modifier
                                .size(92.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colorResource(R.color.color_EDEDED))
                                .clickable {
                                    // Receives the list as it is at tap time; picked paths are
                                    // appended to that snapshot.
                                    chooseImages(
                                        current = evaluationImages,
                                        scope = scope,
                                        onUpdate = { evaluationImages = it },
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("+", fontSize = 30.sp, color = colorResource(R.color.color_999999))
                                Text("上传照片", fontSize = 11.sp, color = colorResource(R.color.color_999999))
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
            // Reads the form state at tap time, so submit always gets the latest ratings, remark
            // and photos.
            CitywideTradeBottomActions(
                primaryText = "完成操作",
                onPrimary = {
                    submit(
                        isLister = isLister,
                        trustRating = trustRating,
                        ownerOverallRating = ownerOverallRating,
                        serviceRating = serviceRating,
                        onBack = onBack,
                        scope = scope,
                        userId = currentUserId,
                        order = order,
                        result = result,
                        remark = remark,
                        images = evaluationImages,
                    )
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
    // Drawn outside CitywideTradePage so the dialog overlays the whole page; dismissing resets
    // previewImages and removes it.
    if (previewImages.isNotEmpty()) {
        ImagePreviewDialog(
            urls = previewImages,
            initialIndex = previewImageIndex,
            onDismiss = { previewImages = emptyList() },
        )
    }
}

/**
 * Delegates unchanged to DiscoverCitywideEvaluationPage, giving the same screen under a second
 * name.
 */
@Composable
fun EvaluationPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    DiscoverCitywideEvaluationPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Opens the system image picker for the free photo slots and reports the combined list through
 * onUpdate, or, at the limit, asks whether to clear all photos.
 */
private fun chooseImages(
    current: List<String>,
    scope: CoroutineScope,
    onUpdate: (List<String>) -> Unit,
) {
    // With four photos attached, remaining is 2, so the picker is asked for at most two images.
    val remaining = MAX_EVALUATION_IMAGES - current.size
    if (remaining <= 0) {
        Uni.showModal(
            content = "已经有6张照片了，是否清空现有照片？",
            showCancel = true,
            success = { result ->
                if (result.confirm) {
                    // Clearing replaces the whole list, which brings the add tile back.
                    onUpdate(emptyList())
                }
            },
        )
        return
    }
    Uni.chooseImage(
        count = remaining,
        onSuccess = { list ->
            if (list.isNotEmpty()) {
                scope.launch {
                    // Appends to the list captured when the picker opened, so the order of
                    // existing photos is kept and new ones go at the end.
                    onUpdate(current + list)
                }
            }
        },
    )
}

/**
 * Checks the required ratings, asks for a final confirmation, then posts the evaluation on the IO
 * dispatcher and reports the outcome with toasts.
 */
private fun submit(
    isLister: Boolean,
    trustRating: Int,
    ownerOverallRating: Int,
    serviceRating: Int,
    onBack: () -> Unit,
    scope: CoroutineScope,
    userId: Long,
    order: Map<String, Any?>,
    result: String,
    remark: String,
    images: List<String>,
) {
    // Listers must give a non-zero trust rating; everyone else needs both the honesty and service
    // ratings.
    val valid = if (isLister) {
        trustRating != 0
    } else {
        ownerOverallRating != 0 && serviceRating != 0
    }
    if (!valid) {
        Uni.showFailToast("请给对方评分")
        return
    }
    // The page is left only after the evaluation is accepted; on failure it stays open with the
    // server message so the user can retry.
    Uni.showModal(
        content = "确定结束本次约看车吗？评价提交后无法修改。",
        confirmText = "确定完成",
        showCancel = true,
        success = { choice ->
            if (choice.confirm) {
                scope.launch {
                    Uni.showLoading("请稍候...")
                    val response = withContext(Dispatchers.IO) {
                        // All three ratings are sent whatever the role, so the ones not shown go
                        // out as 0; a lister giving trust 4 sends kaopu 4, chengxin 0 and fuwu 0.
                        citywideService.submitEvaluate(
                            mapOf(
                                "userId" to userId,
                                "orderId" to order.cwLong("orderId"),
                                "result" to result,
                                "kaopu" to trustRating,
                                "chengxin" to ownerOverallRating,
                                "fuwu" to serviceRating,
                                "remarks" to remark.trim(),
                                "imgList" to images,
                            )
                        )
                    }
                    // Hides the loading indicator before either toast so the two never show
                    // together.
                    Uni.hideLoading()
                    if (response.success) {
                        Uni.showSuccessToast("已完成操作")
                        onBack()
                    } else Uni.showFailToast(response.message)
                }
            }
        },
    )
}

/**
 * Draws one of the two result choices: filled in its colour with white text when selected,
 * otherwise outlined with the text in that colour, both 42dp high.
 */
@Composable
private fun ResultButton(
    text: String,
    selected: Boolean,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(42.dp),
            colors = ButtonDefaults.buttonColors(containerColor = color),
        ) {
            Text(text, color = Color.White)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(42.dp),
        ) {
            Text(text, color = color)
        }
    }
}
