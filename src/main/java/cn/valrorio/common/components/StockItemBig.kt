package cn.valrorio.common.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StockItemBig(
    item: StockItem,
    isMyStock: Boolean = false,
    isCompact: Boolean = false,
    hideSourceTag: Boolean = true,
    onShangjiaClick: ((String) -> Unit)? = null,
    onItemClick: ((StockItem) -> Unit)? = null
) {
    val localContext = LocalContext.current
    val shape = RoundedCornerShape(DesignTokens.CardRadius)
    val isNewCompact = LocalNewLayout.current

    /** 真实可卖数 + 跟随 sale_num_visible 的"可卖 N"标签文案。 */
    val saleNumLabel = stockSaleNumLabel(
        saleNumVisible = item.saleNumVisible,
        saleNum = item.saleNum
    )

    // 新版布局：外层 StockItemV3Container 已加 16dp horizontal padding，内部采用紧凑单行
    if (isNewCompact) {
        val compactRowShape = RoundedCornerShape(6.dp)
        // clip comes before clickable so the press ripple follows the rounded corners. clickable
        // comes before padding so the padded area is tappable too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(compactRowShape)
                .then(
                    if (onItemClick != null) Modifier.clickable { onItemClick(item) }
                    else Modifier
                )
                .background(DesignTokens.CardBg, compactRowShape)
                .border(1.dp, DesignTokens.Divider, compactRowShape)
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockStatusTagsButton(item = item, hideSourceTag = hideSourceTag)
                Spacer(modifier = Modifier.width(4.dp))
                item.drivingLabel?.let { StockDrivingLabel(text = it) }
                // 车名用自然宽度而非 Modifier.weight：长车名只把后面内容往右推开，不挤占价格栏。
                Text(
                    text = item.car,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp,
                    color = Color(0xFF333333),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp)
                )
                // The weighted spacer takes all leftover width, which keeps PriceColumn flush to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // 价栏（指导价 + 成交价/赔偿）
                PriceColumn(item = item, hidePurchasePrice = hideSourceTag)
            }
        }
        // Returning here keeps the three-row layout below from also being drawn in new-layout
        // mode.
        return
    }

    // 旧版布局：原三行卡片式布局
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (onItemClick != null) Modifier.clickable { onItemClick(item) }
                else Modifier
            )
            .background(DesignTokens.CardBg, shape)
            .border(1.dp, Color(0xFFE9E9E9), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // 第一行：标签 + 车名 + 保底/价格
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StockStatusTagsButton(item = item, hideSourceTag = hideSourceTag)

            // The VIN badge and its leading spacer appear only for a non-empty VIN, so the gap
            // before the car name stays 4dp either way.
            if (item.vin.isNotEmpty()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "VIN",
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = DesignTokens.HarmonyRegular,
                    color = DesignTokens.Red,
                    modifier = Modifier
                        .border(1.dp, DesignTokens.Red, RoundedCornerShape(3.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                )
            }

            Spacer(modifier = Modifier.width(4.dp))

            // Here the car name takes the weighted width and is ellipsized, which keeps the price
            // block on the right at its natural width.
            Text(
                text = item.car,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1A1A1A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )

            // A positive bidPrice wins over isMyStock; the purchase price highlight shows only
            // when there is no floor price.
            if (item.bidPrice > 0) {
                // 保底价 + 价格
                FloorPrice(bidPrice = item.bidPrice)
            } else if (isMyStock) {
                PurchasePriceHighlight(sourceHighPrice = item.sourceHighPrice)
            } else {
                PriceColumn(item = item, hidePurchasePrice = hideSourceTag, maxPriceLines = 1)
            }
        }

        Spacer(modifier = Modifier.height(3.dp))

        // 第二行：卖家 + IP等级（距离不显示，需要的话在详情页查看）
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the seller name passes item.article, not the seller text.
            Text(
                text = item.seller,
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                color = Color(0xFF1A1A1A),
                modifier = Modifier.then(
                    if (onShangjiaClick != null) Modifier.clickable { onShangjiaClick(item.article) }
                    else Modifier
                )
            )

            // An empty ipInfo hides both the badge and its spacer.
            if (item.ipInfo.isNotEmpty()) {
                Spacer(modifier = Modifier.width(3.dp))
                Text(
                    text = item.ipInfo,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    color = DesignTokens.Red,
                    maxLines = 1,
                    modifier = Modifier
                        .background(Color(0xFFFFF0F0), RoundedCornerShape(2.dp))
                        .padding(horizontal = 3.dp, vertical = 1.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // 第三行：可卖数/售后/位置标签 + 操作按钮（加车+找车、取消关注）
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧：可卖数/售后/位置标签
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(0.3f)
            ) {
                // A null label hides the sale count. The after-sales and position tags then still
                // start with their own 8dp spacer.
                if (saleNumLabel != null) {
                    Text(
                        text = saleNumLabel,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF999999)
                    )
                }
                if (item.afterService) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "售后",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF666666),
                        modifier = Modifier
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(2.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
                if (item.positionTag.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = item.positionTag,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color(0xFF2196F3),
                        modifier = Modifier
                            .background(Color(0xFFE3F2FD), RoundedCornerShape(2.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            // 右侧：操作按钮区
            if (isMyStock) {
                // 我的库存模式：显示"更多"按钮（仿PC端）
                // TODO: 实现下拉菜单功能
                Text(
                    text = "更多",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    color = DesignTokens.LinkBlue
                )
            } else {
                // 市场列表模式：显示"加车+找车"和"取消关注"
                Text(
                    text = "加车+找车",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    color = DesignTokens.Red,
                    modifier = Modifier.clickable {
                        // TODO外部使用：实现加车功能
                    }
                )
                Text(
                    text = "  取消关注",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    color = DesignTokens.LinkBlue,
                    modifier = Modifier.clickable {
                        // TODO外部使用：实现取消关注功能
                    }
                )
            }
        }

        // 新版：带审核状态的库存显示 + 定掉/已拍灰条
        // 外层已加 horizontal 16dp padding，不再叠加 item.marginLeft
        if (isCompact) {
            // 已验收(checkedStatus==1) 或已销售(checkedStatus==3) → 灰色背景+白色文字
            // 待审核/上架审核通过/上架审核未通过 → 橙色背景+白色文字/红色文字
            // 正常在售 → 红色按钮
            // 接口字段：checkedStatus 0=待审核 1=已验收 2=待验收 3=已销售；已销售盖章走 showApprovalSold，
            // 跨平台发布走 showUncleared(无印章图) + verificationStatus；待车商客选择/待车商履约(-1/-2)走 showBizFollowTag
            val isBooked = item.checkedStatus == 1 || item.checkedStatus == 3
            // 仅非零状态才显示文字，0值不显示（避免接口异常值污染UI）
            val approvalText = if (item.checkedStatus != 0) REVIEW_STATUS_MAP[item.checkedStatus] else null
            // needsReview is true only when REVIEW_STATUS_MAP has text for the status. A listed
            // status with no map entry falls through to the red "售价" button.
            val needsReview = approvalText != null && (item.checkedStatus == 0 || item.checkedStatus == 2 || item.checkedStatus == 4 || item.checkedStatus == 9)
            val btnShape = RoundedCornerShape(DesignTokens.BtnRadius)
            // Precedence is booked (gray), then needs review (orange), then on sale (red).
            // Statuses 1 and 3 are always gray, whatever the map holds for them.
            val statusBg = if (isBooked) DesignTokens.Gray else if (needsReview) DesignTokens.OrangeWarn else DesignTokens.Red
            // Only status 9 uses red text; every other state uses white, including on the orange
            // background.
            val statusTextColor = if (item.checkedStatus == 9) DesignTokens.Red else Color.White
            // needsReview already implies approvalText is non-null. orEmpty is there only because
            // the compiler can't smart-cast through the Boolean.
            val btnText = if (isBooked) "定掉" else if (needsReview) approvalText.orEmpty() else "售价"

            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 价格信息列
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // 成交价（无价显示"请咨询客服"）
                    if (item.settlePrice > 0) {
                        Text(
                            text = "成交价 ¥${formatWanPrice(item.settlePrice)}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            color = Color(0xFFFFC107)
                        )
                    } else {
                        Text(
                            text = "成交价 请咨询客服",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            color = DesignTokens.OrangeWarn
                        )
                    }
                    // 指导价
                    if (item.guidePrice > 0) {
                        Text(
                            text = "指导价 ¥${formatWanPrice(item.guidePrice)}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            color = DesignTokens.Gray
                        )
                    }
                    // 赔偿金额（仅bond>0时显示）
                    if (item.bond > 0) {
                        Text(
                            text = "赔偿 ¥${formatWanPrice(item.bond)}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            color = DesignTokens.Red
                        )
                    }
                }
                // 售价/审核状态/定掉按钮（固定宽度统一，不随状态变化）
                Box(
                    modifier = Modifier
                        .width(42.dp)
                        .clip(btnShape)
                        .background(statusBg)
                        .padding(horizontal = 0.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The button is fixed at 42dp wide, so long status text from REVIEW_STATUS_MAP
                    // can wrap onto a second line.
                    Text(
                        text = btnText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        color = statusTextColor
                    )
                }
            }
            // 待车商客选择 / 待车商履约标签；不覆盖定掉/已拍灰条
            if (item.showBizFollowTag) {
                Spacer(modifier = Modifier.height(4.dp))
                // The tag image depends on marginLeft and on whether isDefiniteSale equals 1.
                StockTagImage(
                    url = stockBizFollowTagUrl(item.marginLeft, item.isDefiniteSale == 1),
                    sizeDp = 16.dp
                )
            }
            // 已定掉/已销售/跨平台发布/已盖章销售 → 显示灰色条
            // 条高 22dp 撑圆角呈胶囊
            if (isBooked || item.showUncleared || item.showApprovalSold) {
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(22.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(DesignTokens.Gray),
                    contentAlignment = Alignment.Center
                ) {
                    // Order matters: isDefiniteSale == 1 shows "定掉" even when showApprovalSold is
                    // set. showApprovalSold is checked before isDefiniteSale == 0.
                    Text(
                        text = when {
                            item.isDefiniteSale == 1 -> "定掉"
                            item.showApprovalSold -> "已销售"
                            item.isDefiniteSale == 0 -> "订掉"
                            // This branch is reached only through showUncleared, with
                            // isDefiniteSale neither 0 nor 1.
                            item.showUncleared || item.isDefiniteSale == 0 -> "待车商客选择"
                            else -> "已验收"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.W400, // Normal：比 Bold 细，匹配设计稿
                        fontFamily = DesignTokens.HarmonyRegular,
                        color = Color.White
                    )
                }
            }
        }
    }
}

@Composable
private fun PriceColumn(item: StockItem, hidePurchasePrice: Boolean, maxPriceLines: Int = Int.MAX_VALUE) {
    Column(horizontalAlignment = Alignment.End) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
            modifier = Modifier.wrapContentWidth(Alignment.End)
        ) {
            Text(
                text = "指导",
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = DesignTokens.HarmonyRegular,
                color = DesignTokens.Red
            )
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "¥",
                fontSize = 8.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = DesignTokens.HarmonyRegular,
                color = DesignTokens.Red
            )
            Text(
                text = if (item.guidePrice > 0) formatWanPrice(item.guidePrice) else "-",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = DesignTokens.PriceFontFamily,
                color = DesignTokens.Red
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
            modifier = Modifier.wrapContentWidth(Alignment.End)
        ) {
            Text(
                text = if (hidePurchasePrice) "成交" else "赔偿",
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = DesignTokens.HarmonyRegular,
                color = Color(0xFF1A1A1A)
            )
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "¥",
                fontSize = 8.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = DesignTokens.HarmonyRegular,
                color = Color(0xFF999999)
            )
            // 价格走 PriceFontFamily；有成交价显示成交价，否则有指导价显示赔偿，都没有显示 -
            Text(
                text = if (hidePurchasePrice) {
                    // With hidePurchasePrice, the bond is always shown here under the "成交" label,
                    // in smaller regular text, without checking the settle or guide price.
                    formatWanPrice(item.bond)
                } else if (stockDetailSettlePrice(item) > 0) {
                    // stockDetailSettlePrice is called twice, once for the test and once for the
                    // text.
                    formatWanPrice(stockDetailSettlePrice(item))
                } else if (stockDetailGuidePrice(item) > 0) {
                    formatWanPrice(item.bond)
                } else {
                    "-"
                },
                fontSize = if (hidePurchasePrice) 12.sp else 14.sp,
                fontWeight = if (hidePurchasePrice) FontWeight.Normal else FontWeight.Bold,
                fontFamily = DesignTokens.PriceFontFamily,
                color = DesignTokens.BluePurchase
            )
        }
    }
}

// 按像素字节数（宽 × 高 × 4）计算占用的位图缓存
private val stockResourceBitmapCache = object : LruCache<String, ImageBitmap>(12 * 1024 * 1024) {
    // The size counts 4 bytes per pixel (ARGB_8888, matching the decode config). It is computed in
    // Long and clamped so a huge bitmap can't overflow Int. For example, a 180 x 180 bitmap counts
    // 129,600 bytes against the 12 MiB budget.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Uses the same byte measure as the resource cache, with a 24 MiB budget.
 */
private val stockAsyncBitmapCache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

// 每个缓存键一把锁，避免同一资源被并发重复解码
private val stockResourceDecodeLocks = ConcurrentHashMap<String, Any>()

/**
 * Every ID here gets preloaded. An ID missing from stockResourceTargetSize is decoded for the 60 x
 * 60 dp fallback.
 */
private val stockItemResourceIds = intArrayOf(
    R.drawable.audio_play,
    R.drawable.tag_lt,
    R.drawable.tag_rt,
    R.drawable.tag_lb,
    R.drawable.closed_acct,
    R.drawable.report_tip,
    R.drawable.reported,
    R.drawable.toggle_gray,
    R.drawable.toggle_red,
    R.drawable.pifa,
    R.drawable.lingshou,
    R.drawable.floor_price,
    R.drawable.fp_icon,
    R.drawable.biaojia,
    R.drawable.daizhengbei,
    R.drawable.zhengbeizhong,
    R.drawable.earnest_money,
    R.drawable.yuekan_status,
    R.drawable.yishou,
    R.drawable.alarm_tip,
    R.drawable.approval,
    R.drawable.approval2,
    R.drawable.uncleared_seal,
    R.drawable.churu_status1,
    R.drawable.churu_status2,
    R.drawable.churu_status3,
    R.drawable.churu_status4
)

/**
 * Resources are decoded on Dispatchers.Default, away from the caller's thread. Each failure is
 * caught on its own, so one bad drawable doesn't stop the rest from being cached. Cache keys come
 * from the application context's configuration.
 */
suspend fun preloadStockItemResources(context: Context) {
    val appContext = context.applicationContext
    withContext(Dispatchers.Default) {
        stockItemResourceIds.forEach { resId ->
            runCatching { loadStockResourceBitmap(appContext, resId) }
        }
    }
}

/**
 * The key includes densityDpi and uiMode because the same resource ID can resolve to a different
 * drawable (density bucket, night mode). A configuration change then decodes again instead of
 * reusing a bitmap made for other settings.
 */
private fun stockResourceCacheKey(context: Context, resId: Int): String {
    val configuration = context.resources.configuration
    return "$resId:${configuration.densityDpi}:${configuration.uiMode}"
}

/**
 * All reads and writes of the resource cache synchronize on the cache object itself.
 */
private fun getCachedStockResourceBitmap(cacheKey: String): ImageBitmap? =
    synchronized(stockResourceBitmapCache) { stockResourceBitmapCache.get(cacheKey) }

private fun loadStockResourceBitmap(context: Context, resId: Int): ImageBitmap {
    val cacheKey = stockResourceCacheKey(context, resId)
    // Fast path: a cache hit returns without touching the decode lock map.
    getCachedStockResourceBitmap(cacheKey)?.let { return it }
    // Threads asking for the same key share one lock object, so only one of them decodes.
    val lock = stockResourceDecodeLocks.getOrPut(cacheKey) { Any() }
    try {
        return synchronized(lock) {
            // Checks the cache again under the per-key lock, because another thread may have
            // finished decoding this key while this one was waiting.
            getCachedStockResourceBitmap(cacheKey)
                ?: decodeStockResourceBitmap(context, resId).also { bitmap ->
                    synchronized(stockResourceBitmapCache) { stockResourceBitmapCache.put(cacheKey, bitmap) }
                }
        }
    } finally {
        // Removes the entry only if it still maps to this lock object, so the lock map stays small
        // and a newer lock set up by a later caller is left alone. A caller that arrives after
        // removal gets a fresh lock, but the cache re-check inside the lock still stops a second
        // decode once the bitmap is stored.
        stockResourceDecodeLocks.remove(cacheKey, lock)
    }
}

private fun decodeStockResourceBitmap(context: Context, resId: Int): ImageBitmap {
    val resources = context.resources
    val (widthDp, heightDp) = stockResourceTargetSize(resId)
    val density = resources.displayMetrics.density
    // The minimum of 1 keeps the sampling loop finite: with a target of 0, "outWidth / (sampleSize
    // * 2) >= 0" would always hold. For example, report_tip at density 3.0 targets 135 x 42 px.
    val targetWidth = (widthDp * density).toInt().coerceAtLeast(1)
    val targetHeight = (heightDp * density).toInt().coerceAtLeast(1)
    // This pass only reads outWidth and outHeight and allocates no pixels. If the resource can't
    // be read, the sizes stay negative, the loop below never runs, and sampleSize stays 1.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeResource(resources, resId, bounds)
    // 在不小于目标尺寸的前提下按 2 的倍数增大采样率
    var sampleSize = 1
    // Both sides must stay at or above the target after halving. For example, a 400 x 400 source
    // with a 90 x 90 target steps 1 → 2 (200) → 4 (100) and stops before 8 (50). The decoded
    // bitmap is 100 x 100, so it can be up to twice the target on each side.
    while (bounds.outWidth / (sampleSize * 2) >= targetWidth &&
        bounds.outHeight / (sampleSize * 2) >= targetHeight
    ) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // A failed decode throws IllegalArgumentException. Preloading swallows it per resource through
    // runCatching.
    val bitmap = requireNotNull(BitmapFactory.decodeResource(resources, resId, options)) {
        "Unable to decode stock resource $resId"
    }
    return bitmap.asImageBitmap()
}

// 各资源的显示尺寸（dp，宽 to 高）
private fun stockResourceTargetSize(resId: Int): Pair<Float, Float> = when (resId) {
    R.drawable.audio_play -> 30f to 30f
    R.drawable.tag_lt, R.drawable.tag_rt, R.drawable.tag_lb -> 28f to 28f
    R.drawable.closed_acct -> 16f to 16f
    R.drawable.report_tip -> 45f to 14f
    R.drawable.reported -> 33f to 14f
    R.drawable.toggle_gray, R.drawable.toggle_red -> 20f to 20f
    R.drawable.pifa, R.drawable.lingshou -> 23f to 23f
    R.drawable.floor_price -> 50f to 13f
    R.drawable.fp_icon -> 14f to 14f
    R.drawable.biaojia -> 25f to 13f
    R.drawable.churu_status1, R.drawable.churu_status2 -> 42f to 18f
    R.drawable.churu_status3, R.drawable.churu_status4 -> 62f to 18f
    else -> 60f to 60f
}
