package cn.valrorio.common.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.valrorio.common.R
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.math.roundToInt

@Composable
fun SoldItemAlert(
    reminders: List<SoldReminder>,
    primaryColor: Color,
    onAction: (SoldReminder, String) -> Unit,
    onDetail: (SoldReminder) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(primaryColor.copy(alpha = 0.05f), RoundedCornerShape(16.dp))
            .border(1.dp, primaryColor.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            SoldAnyImage(model = R.drawable.procedure_tip, contentDescription = "千里眼", modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(8.dp))
            Column {
                Text("千里眼提醒", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
                Text("即将到期的车辆", fontSize = 10.sp, color = primaryColor)
            }
        }

        // A type in neither list is neither special nor standard. It gets the fallback icon, the
        // status chip, an always-visible button labelled "查看详情", and a click that only opens the
        // detail.
        reminders.forEach { reminder ->
            val standardType = listOf("procedure", "annual_inspection", "insurance", "compulsory_insurance")
            val specialType = listOf("maintenance", "expire", "other")
            val isSpecialType = reminder.type in specialType

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .border(1.dp, Color(0xFFE5E5E5))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDetail(reminder) }
                ) {
                    // Unknown types fall back to saleperiod_tip. The same table is repeated in
                    // SoldReminderDetailModal and must be kept in step with it.
                    val iconRes = when (reminder.type) {
                        "procedure" -> R.drawable.procedure_tip
                        "annual_inspection" -> R.drawable.annualinspection_tip
                        "insurance" -> R.drawable.saleperiod_tip
                        "maintenance" -> R.drawable.procedure_tip
                        "compulsory_insurance" -> R.drawable.compulsoryinsurance_tip
                        "expire" -> R.drawable.annualinspection_tip
                        "other" -> R.drawable.saleperiod_tip
                        else -> R.drawable.saleperiod_tip
                    }

                    Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))

                    val remainingDays = reminder.getRemainingDays()
                    Text(remainingDays, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        color = primaryColor.copy(alpha = 0.7f))

                    Spacer(Modifier.weight(1f))

                    if (isSpecialType) {
                        val statusBg = when (reminder.type) {
                            "maintenance" -> Color(0xFFE3F2FD)
                            "expire" -> Color(0xFFF3E5F5)
                            else -> Color(0xFFE8F5E9)
                        }
                        val statusText = when (reminder.type) {
                            "maintenance" -> "保养"
                            "expire" -> "过期"
                            else -> "其他"
                        }
                        val statusColor = when (reminder.type) {
                            "maintenance" -> Color(0xFF1976D2)
                            "expire" -> Color(0xFF7B1FA2)
                            else -> Color(0xFF388E3C)
                        }
                        Row(
                            modifier = Modifier
                                .background(statusBg, RoundedCornerShape(2.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            SoldAnyImage(model = iconRes, contentDescription = null, modifier = Modifier.size(8.dp))
                            Text(statusText, fontSize = 9.sp, color = statusColor)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Info, null, tint = reminder.getStatusColor(), modifier = Modifier.size(10.dp))
                            Spacer(Modifier.width(2.dp))
                            Text(
                                reminder.getStatusText(),
                                fontSize = 9.sp,
                                color = reminder.getStatusColor(),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Special types hide the button while "upcoming" and show the waiting row instead.
                // Standard and unknown types always show the button.
                val showActionButton = !isSpecialType || reminder.status != "upcoming"

                if (showActionButton) {
                    Button(
                        onClick = {
                            if (reminder.type !in standardType) onDetail(reminder)
                            else {
                                // For standard types, any status other than "upcoming" or "active"
                                // does nothing on click, for example "completed", even though the
                                // label still reads "已完成更新".
                                when (reminder.status) {
                                    "upcoming" -> onAction(reminder, "confirm")
                                    "active" -> if (isSpecialType) onDetail(reminder) else onAction(reminder, "complete")
                                    else -> {}
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when (reminder.status) {
                                "active" -> reminder.getStatusColor()
                                else -> primaryColor
                            }
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // isActive only picks the check icon for non-special types. Special types
                        // always show their own icon instead.
                        val isActive = reminder.status == "active"
                        val showMaintenanceInfo = isSpecialType

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            if (isSpecialType) {
                                val buttonIcon = when (reminder.type) {
                                    "maintenance" -> R.drawable.procedure_tip
                                    "expire" -> R.drawable.annualinspection_tip
                                    else -> R.drawable.saleperiod_tip
                                }
                                SoldAnyImage(model = buttonIcon, contentDescription = null, modifier = Modifier.size(12.dp))
                            } else if (isActive) {
                                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(12.dp))
                            }

                            if (showMaintenanceInfo) {
                                val text = when (reminder.type) {
                                    "maintenance" -> if (reminder.lastMaintenanceDate.isNotEmpty()) "上次保养${reminder.lastMaintenanceDate.substringBefore(" ")}" else "暂无保养记录"
                                    "expire" -> reminder.item.ifEmpty { "查看详情" }
                                    else -> "查看详情"
                                }
                                Text(text, fontSize = 11.sp, color = Color.White)
                            } else {
                                Text(
                                    text = if (reminder.type in standardType) {
                                        when (reminder.status) {
                                            "completed" -> "已完成更新"
                                            "upcoming" -> "点击去确认"
                                            else -> "点击更新"
                                        }
                                    } else "查看详情",
                                    fontSize = 11.sp,
                                    color = Color.White
                                )
                            }

                            Icon(Icons.Default.ArrowForward, null, modifier = Modifier.size(12.dp))
                        }
                    }
                } else {
                    // 即将发生状态的提示
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                            .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(8.dp)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text("即将发生，请耐心等候", fontSize = 11.sp, color = Color(0xFF999999))
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Icon(Icons.Default.Info, null, tint = primaryColor, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
            Text("点击按钮完成相应操作", fontSize = 10.sp, color = primaryColor.copy(alpha = 0.7f))
        }
    }
}

@Composable
fun SoldReminderDetailModal(
    reminder: SoldReminder,
    primaryColor: Color,
    onAction: (SoldReminder, String) -> Unit,
    onCancel: () -> Unit
) {
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { onCancel() },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState())
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val iconRes = when (reminder.type) {
                    "procedure" -> R.drawable.procedure_tip
                    "annual_inspection" -> R.drawable.annualinspection_tip
                    "insurance" -> R.drawable.saleperiod_tip
                    "maintenance" -> R.drawable.procedure_tip
                    "compulsory_insurance" -> R.drawable.compulsoryinsurance_tip
                    "expire" -> R.drawable.annualinspection_tip
                    "other" -> R.drawable.saleperiod_tip
                    else -> R.drawable.saleperiod_tip
                }

                SoldAnyImage(model = iconRes, contentDescription = null, modifier = Modifier.size(80.dp))
                Text(reminder.getTitle(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(reminder.getDescription(), fontSize = 14.sp, color = Color.Gray, lineHeight = 20.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(primaryColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                        .border(1.dp, primaryColor.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    when (reminder.type) {
                        "maintenance" -> {
                            ReminderInfoRow("当前里程", "${reminder.item}")
                            // toIntOrNull shows 0 for a blank or non-numeric value instead of
                            // failing.
                            ReminderInfoRow("上次保养", "${reminder.lastMaintenanceMileage.toIntOrNull() ?: 0} 公里")
                            ReminderInfoRow("保养周期", "${reminder.dueDays.toIntOrNull() ?: 0} 公里")
                            ReminderInfoRow("下次保养", "${reminder.dueDate}")
                            ReminderInfoRow("剩余里程", if (reminder.remainingMileage.isNotEmpty()) "${reminder.remainingMileage} 公里" else "-")
                        }

                        "expire" -> {
                            ReminderInfoRow("车辆信息", reminder.item)
                            // For "expire", this field holds the text shown as the service type,
                            // not a mileage.
                            ReminderInfoRow("服务类型", reminder.lastMaintenanceMileage)
                            ReminderInfoRow("到期日期", reminder.dueDate)
                        }

                        else -> {
                            ReminderInfoRow("当前里程", "${reminder.mileage} 公里")
                            ReminderInfoRow("上次更新", reminder.lastMaintenanceDate.substringBefore(" "))
                            ReminderInfoRow("到期日期", reminder.getFormattedDueDate())
                            // Only "other" reaches this check among the listed types, so "other"
                            // reminders omit the remaining-days row.
                            if (reminder.type !in listOf("maintenance", "expire", "other")) {
                                ReminderInfoRow("剩余天数", reminder.getRemainingDays())
                            }
                            if (reminder.type !in listOf("maintenance", "expire")) {
                                ReminderInfoRow("状态", reminder.getStatusText(), reminder.getStatusColor())
                            }
                            if (reminder.type in listOf("maintenance", "expire", "other") && reminder.status != "upcoming") {
                                ReminderInfoRow("状态", reminder.getStatusText(), reminder.getStatusColor())
                            }
                            if (reminder.type == "other" && reminder.note.isNotEmpty()) {
                                ReminderInfoRow("备注", reminder.note)
                            }
                        }
                    }
                }

                val isUpcoming = reminder.status == "upcoming"
                // This mirrors showActionButton in SoldItemAlert. Special types have no button
                // while "upcoming".
                val shouldHideButton = reminder.type in listOf("maintenance", "expire", "other") && isUpcoming

                if (!shouldHideButton) {
                    Button(
                        onClick = {
                            val isSpecialType = reminder.type in listOf("maintenance", "expire", "other") && reminder.status == "active"
                            if (isSpecialType) {
                                when (reminder.type) {
                                    "maintenance" -> onAction(reminder, "maintenance")
                                    "expire" -> onAction(reminder, "expire")
                                    else -> onAction(reminder, "other")
                                }
                            } else {
                                when (reminder.type) {
                                    else -> {
                                        if (reminder.status == "active") onAction(reminder, "complete")
                                        else onAction(reminder, "confirm")
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when {
                                reminder.type in listOf("maintenance", "expire", "other") && reminder.status == "active" -> reminder.getStatusColor()
                                reminder.status == "active" -> reminder.getStatusColor()
                                else -> primaryColor
                            }
                        )
                    ) {
                        val isSpecialTypeForText = reminder.type in listOf("maintenance", "expire", "other") && reminder.status == "active"
                        // The order matters. The special-type check must come before the plain
                        // "active" case, or special types would get the generic update label.
                        val text = when {
                            isSpecialTypeForText -> when (reminder.type) {
                                "maintenance" -> "确认保养"
                                "expire" -> "确认已续费"
                                else -> "保持联系"
                            }
                            reminder.status == "active" -> "更新${getReminderTypeName(reminder.type)}"
                            reminder.status == "upcoming" -> "确认提醒"
                            else -> "更新${getReminderTypeName(reminder.type)}"
                        }
                        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun ReminderInfoRow(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF1A1A1A)
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The fixed 72dp label column keeps the values aligned across rows. Long labels wrap
        // instead of pushing the value.
        Text(label, fontSize = 12.sp, color = Color.Gray, modifier = Modifier.width(72.dp))
        Text(
            value,
            fontSize = 12.sp,
            fontWeight = if (label == "状态") FontWeight.Bold else FontWeight.Medium,
            color = valueColor,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * This is also the map's initial capacity. At load factor 0.75, reaching the limit causes one
 * resize.
 */
private const val SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT = 96

@Composable
fun SoldAnyImage(
    model: Any,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // An Int is taken as a drawable resource id. Any other model is handed to Coil as request
    // data.
    when (model) {
        is Int -> {
            if (model.isSoldReminderGif()) {
                GifResourceImage(
                    resId = model,
                    modifier = modifier,
                    contentScale = contentScale
                )
            } else {
                SoldResourceImage(
                    resId = model,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    contentScale = contentScale
                )
            }
        }
        else -> SoldAsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}

/**
 * All four reminder tip icons are in this list, so every icon that SoldItemAlert passes to
 * SoldAnyImage goes to GifResourceImage, not SoldResourceImage.
 */
private fun Int.isSoldReminderGif(): Boolean {
    return this == R.drawable.procedure_tip ||
        this == R.drawable.annualinspection_tip ||
        this == R.drawable.compulsoryinsurance_tip ||
        this == R.drawable.saleperiod_tip
}

@Composable
private fun SoldAsyncImage(
    model: Any,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    // 128 here must match the size in the ImageRequest below, or keys and decoded sizes drift
    // apart.
    val cacheKey = remember(model) { model.soldAsyncCacheKey(128, 128) }
    // Seeded from the cache so an image loaded earlier draws on the first frame, with no effect
    // launched. Keying on cacheKey resets both states when the model changes.
    var cachedImage by remember(cacheKey) { mutableStateOf<ImageBitmap?>(getCachedSoldAsyncBitmap(cacheKey)) }
    var didFail by remember(cacheKey) { mutableStateOf(false) }

    // A failure is sticky. The effect is not relaunched for this key until cacheKey changes or the
    // composable leaves and re-enters composition.
    if (cachedImage == null && !didFail) {
        LaunchedEffect(context, model, cacheKey) {
            suspend fun loadSoldAsyncBitmap(context: Context, data: Any): ImageBitmap? {
                val request = ImageRequest.Builder(context)
                    .data(data)
                    .size(128, 128)
                    .allowHardware(false)
                    .crossfade(false)
                    .build()
                // Only a BitmapDrawable result is used. Any other drawable type, or an error
                // result, comes back as null and is handled as a failure.
                return (context.imageLoader.execute(request) as? SuccessResult)
                    ?.drawable
                    ?.let { it as? android.graphics.drawable.BitmapDrawable }
                    ?.bitmap
                    ?.asImageBitmap()
            }

            // The cache is checked again because another instance with the same key may have
            // finished loading after this one composed.
            val cached = getCachedSoldAsyncBitmap(cacheKey)
            if (cached != null) {
                cachedImage = cached
                didFail = false
                return@LaunchedEffect
            }
            // 带查询参数的地址加载失败时，去掉参数重试（视频截帧地址除外）
            val bitmap = loadSoldAsyncBitmap(context, model)
                ?: (model as? String)
                    ?.takeIf { it.contains("?") && !it.contains("x-oss-process=video") }
                    ?.substringBefore("?")
                    ?.let { loadSoldAsyncBitmap(context, it) }
            // The bitmap is stored under the original model's key, even when it came from the
            // query-stripped retry. Later instances with the same model therefore skip both
            // requests.
            if (bitmap != null) {
                putSoldAsyncBitmap(cacheKey, bitmap)
                cachedImage = bitmap
                didFail = false
            } else {
                didFail = true
            }
        }
    }

    // This layout has no children and only draws. Size comes from the measure policy, so callers
    // must pass a bounded size, as the size(...) modifiers above do.
    Layout(
        content = {},
        modifier = modifier.drawWithCache {
            onDrawWithContent {
                val img = cachedImage ?: return@onDrawWithContent
                val intrinsicWidth = img.width.toFloat()
                val intrinsicHeight = img.height.toFloat()
                // This returns early on zero-sized images or bounds, so computeScaleFactor never
                // divides by zero.
                if (intrinsicWidth <= 0f || intrinsicHeight <= 0f || size.width <= 0f || size.height <= 0f) {
                    return@onDrawWithContent
                }
                // Worked example: Fit for a 128×64 image in a 32×32 box gives scale 0.25 and draws
                // at 32×16. Left is 0 and top is (32-16)/2 = 8, so the image sits centred.
                val scale = contentScale.computeScaleFactor(androidx.compose.ui.geometry.Size(intrinsicWidth, intrinsicHeight), size)
                val scaledWidth = intrinsicWidth * scale.scaleX
                val scaledHeight = intrinsicHeight * scale.scaleY
                val left = (size.width - scaledWidth) / 2f
                val top = (size.height - scaledHeight) / 2f
                val dstSize = IntSize(scaledWidth.roundToInt(), scaledHeight.roundToInt())
                drawImage(
                    image = img,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = dstSize
                )
            }
        },
        measurePolicy = remember {
            // It takes the max constraint when bounded and the min otherwise. Inside an unbounded
            // scroll axis with no size modifier, that is usually 0 and nothing is drawn.
            MeasurePolicy { _, constraints ->
                val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                val height = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
                layout(width, height) {}
            }
        }
    )
}

@Composable
private fun SoldResourceImage(
    resId: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    // decodeStream returns null when the resource is not a raster image that BitmapFactory can
    // read. The early return then emits no layout at all, so the modifier's size takes no space.
    val decodedImage = remember(resId) {
        // The decode runs synchronously during composition, and only again when resId changes.
        context.resources.openRawResource(resId).use { input ->
            BitmapFactory.decodeStream(input)?.asImageBitmap()
        }
    } ?: return

    Layout(
        content = {},
        modifier = modifier.drawWithCache {
            onDrawWithContent {
                val intrinsicWidth = decodedImage.width.toFloat()
                val intrinsicHeight = decodedImage.height.toFloat()
                if (intrinsicWidth <= 0f || intrinsicHeight <= 0f || size.width <= 0f || size.height <= 0f) {
                    return@onDrawWithContent
                }

                val scale = contentScale.computeScaleFactor(androidx.compose.ui.geometry.Size(intrinsicWidth, intrinsicHeight), size)
                val scaledWidth = intrinsicWidth * scale.scaleX
                val scaledHeight = intrinsicHeight * scale.scaleY
                val left = (size.width - scaledWidth) / 2f
                val top = (size.height - scaledHeight) / 2f

                drawImage(
                    image = decodedImage,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(scaledWidth.roundToInt(), scaledHeight.roundToInt())
                )
            }
        },
        measurePolicy = SoldAsyncImageMeasurePolicy
    )
}

@Suppress("DEPRECATION")
private fun getCachedSoldAsyncBitmap(cacheKey: String): ImageBitmap? {
    return SoldAsyncImageBitmapCache[cacheKey]
}

@Suppress("DEPRECATION")
private fun putSoldAsyncBitmap(cacheKey: String, bitmap: ImageBitmap) {
    SoldAsyncImageBitmapCache[cacheKey] = bitmap
}

/**
 * The key is the model's hashCode plus the decode size, so a model whose hashCode is 42 gives
 * "42:128:128". Equal strings share one entry. Any two models with the same hashCode also share an
 * entry and show the same bitmap.
 */
private fun Any.soldAsyncCacheKey(widthPx: Int, heightPx: Int): String {
    return "${hashCode()}:$widthPx:$heightPx"
}

private object SoldAsyncImageMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
        return layout(width, height) {}
    }
}

/**
 * An access-ordered LinkedHashMap, so every read moves its entry to the end, and reads change the
 * map as well as writes. removeEldestEntry runs after each put and drops the least recently used
 * entry once the map holds more than SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT bitmaps. The map is
 * shared by every SoldAsyncImage in the process.
 */
@Suppress("DEPRECATION")
private val SoldAsyncImageBitmapCache =
    object : LinkedHashMap<String, ImageBitmap>(SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
            return size > SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT
        }
    }
