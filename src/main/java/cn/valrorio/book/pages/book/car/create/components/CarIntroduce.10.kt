package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.common.utils.Uni
import java.util.Locale

@Composable
fun CarIntroduce(
    bill: BillDetail,
    onClose: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val vm: CarBillCreateListViewModel = viewModel()
    var introduceTab by remember { mutableIntStateOf(0) } // 0特价车 1精品车 2描述 3新到通知
    var newPrice by remember { mutableStateOf(vm.extractNewCarPriceFromOtherDescription(bill.otherDescription)) }
    var remarksText by remember {
        // Starts with no remark flags set.
        mutableStateOf(buildMerchantInfo(bill, false, false, false))
    }
    var carIntroduceText by remember {
        mutableStateOf(buildCarIntroduceText(bill, 0, newPrice, remarksText))
    }

    fun regenerate(tab: Int) {
        // The tab is stored before rebuilding so later rebuilds use the same tab.
        introduceTab = tab
        carIntroduceText = buildCarIntroduceText(bill, tab, newPrice, remarksText)
    }

    // Flags default to false, so each chip replaces the previous combination rather than adding to
    // it.
    fun updateRemarks(temp: Boolean = false, depreciation: Boolean = false, maintenance: Boolean = false) {
        remarksText = buildMerchantInfo(bill, temp, depreciation, maintenance)
        carIntroduceText = buildCarIntroduceText(bill, introduceTab, newPrice, remarksText)
    }

    // Runs after the first composition and again whenever newPrice changes. It rebuilds from the
    // current tab and remarks, which replaces any manual edit in the intro text field.
    LaunchedEffect(newPrice) {
        carIntroduceText = buildCarIntroduceText(bill, introduceTab, newPrice, remarksText)
    }

    // Holds at most one item, and is empty when referPrice is blank or "0".
    val newPriceItems = remember(bill.carSystem, bill.referPrice) {
        val list = mutableListOf<String>()
        if (bill.referPrice.isNotBlank() && bill.referPrice != "0") list.add("${bill.referPrice}万元")
        list
    }

    val remarksItems = remember {
        listOf("临牌", "是否降价", "是否保养过", "临牌+降价", "临牌+保养", "降价+保养")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 标题栏
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(Color.White)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 44dp box gives a larger tap target than the icon and matches the right
            // placeholder so the title stays centred.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .noRippleClick { onClose() },
                contentAlignment = Alignment.CenterStart
            ) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = Color(0xFF333333)
                )
            }
            Text("车辆介绍", Modifier.weight(1f).textAlignCenter(), fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
            // 右侧占位，保持标题真正居中
            Box(Modifier.size(44.dp))
        }

        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                TextCheck(
                    text = "特价车",
                    checked = introduceTab == 0,
                    onCheckedChange = { regenerate(0) }
                )
                TextCheck(
                    text = "精品车",
                    checked = introduceTab == 1,
                    onCheckedChange = { regenerate(1) }
                )
                TextCheck(
                    text = "描述",
                    checked = introduceTab == 2,
                    onCheckedChange = { regenerate(2) }
                )
                TextCheck(
                    text = "新到通知",
                    checked = introduceTab == 3,
                    onCheckedChange = { regenerate(3) }
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "复制",
                    Modifier
                        .background(colorResource(R.color.theme), RoundedCornerShape(3.dp))
                        .padding(horizontal = 15.dp, vertical = 5.dp)
                        .noRippleClick {
                            // Copies the text as shown, including manual edits.
                            clipboard.setText(AnnotatedString(carIntroduceText))
                            Uni.showToast("复制成功")
                        },
                    color = Color(0xFFFFFFFF)
                )
            }

            nut()

            val newPriceExpanded = remember { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.Start)
            ) {
                Text(
                    "新车指导价:",
                    Modifier.weight(2f),
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF898989)
                )
                EdgeSnapDropdown(
                    value = newPrice,
                    placeholder = "请选择",
                    items = newPriceItems,
                    onSelected = { sel ->
                        newPrice = sel
                        carIntroduceText = buildCarIntroduceText(bill, introduceTab, sel, remarksText)
                    },
                    enabled = true,
                    expanded = newPriceExpanded,
                    trailing = {
                        Text(
                            "▼",
                            color = Color(0xFFA19FA1),
                            fontSize = 12.sp
                        )
                    },
                    popupEdgeAlign = "match_trigger",
                    triggerColor = Color(0xFFF6F8FB),
                    triggerCornerRadius = 5.dp,
                    triggerHorizontalPadding = 6.dp,
                    triggerVerticalPadding = 3.dp,
                    modifier = Modifier.weight(3f)
                )

            }
            nut()

            TextField(carIntroduceText, { carIntroduceText = it }, vPSH = 5.dp, shape = RoundedCornerShape(3.dp))
            nut()

            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.Start)
            ) {
                Text("商家备注:", fontWeight = FontWeight.Medium, color = Color(0xFF898989))
                remarksItems.forEach { item ->
                    Text(
                        text = item,
                        Modifier
                            .background(
                                colorResource(id = R.color.theme1),
                                RoundedCornerShape(3.dp)
                            )
                            .padding(horizontal = 5.dp, vertical = 3.dp)
                            .noRippleClick {
                                // Keys must match remarksItems exactly; an unmatched item does
                                // nothing.
                                when (item) {
                                    "临牌" -> updateRemarks(temp = true)
                                    "是否降价" -> updateRemarks(depreciation = true)
                                    "是否保养过" -> updateRemarks(maintenance = true)
                                    "临牌+降价" -> updateRemarks(temp = true, depreciation = true)
                                    "临牌+保养" -> updateRemarks(temp = true, maintenance = true)
                                    "降价+保养" -> updateRemarks(depreciation = true, maintenance = true)
                                }
                            },
                    )
                    // Editing remarks here does not rebuild the intro; that happens on the next
                    // tab, price or chip change.
                    TextField(remarksText, { remarksText = it }, vPSH = 5.dp, shape = RoundedCornerShape(3.dp))
                    nut()
                }
                nut()
            }
        }
    }
}

/**
 * 构建车辆介绍文本
 */
private fun buildCarIntroduceText(
    bill: BillDetail,
    type: Int, // 0特价车 1精品车 2描述 3新到通知
    newPrice: String,
    remarksText: String
): String {
    // 处理品牌车型：去掉空白项，以及末尾带“万”的价格项
    val carSystemList = bill.carSystem.split(" ")
    val carSystem = buildString {
        carSystemList.forEachIndexed { index, item ->
            val v = item.trim()
            // Only the last token is dropped when it contains 万, so a price inside the model name
            // survives. Example: "宝马 3系 2020款 25.98万" becomes "宝马 3系 2020款". Blank tokens from
            // repeated spaces are skipped, so separators never double.
            if (v.isNotBlank() && !(index == carSystemList.lastIndex && v.contains("万"))) {
                if (isNotEmpty()) append(" ")
                append(v)
            }
        }
    }

    // 处理上牌日期
    val firstLicenceDate = formatFirstLicenceForIntro(bill.firstLicenceDate)
    
    // 处理表显里程
    val vehicleMileage = formatMileageForIntro(bill.vehicleMileage, bill.carType)
    
    // 处理外观颜色
    val carColor = bill.carColor

    // 处理发变配置
    val carMotor: String
    val carGearbox: String
    if (bill.carType == "摩托车") {
        carMotor = bill.carMotor
        carGearbox = bill.carGearbox
    } else {
        carMotor = bill.carMotor.split(" ").firstOrNull() ?: ""
        // For anything but a motorcycle the gearbox becomes 自动挡 unless it mentions 手动, even when
        // it is blank. Only the first space-separated token of the motor is kept.
        carGearbox = if (bill.carGearbox.contains("手动")) "手动挡" else "自动挡"
    }
    // When the motor is blank the whole line stays empty, even if the gearbox is known.
    val motorMerge = if (carMotor.isNotBlank()) {
        "$carMotor $carGearbox".trim()
    } else {
        ""
    }

    // 计算优惠金额
    val newPriceText = if(newPrice.isNotBlank()) "${newPrice}万元" else ""
    val externalBiddingPrice = bill.externalBiddingPrice
    // 优惠金额保留 2 位小数并去掉末尾的 0
    val externalBiddingPriceText = if (externalBiddingPrice.isNotBlank() && externalBiddingPrice != "0") {
        if(newPrice.isBlank()){
            "${externalBiddingPrice}万元"
        } else {
            // A non-numeric value counts as 0.0. A bad newPrice makes save negative, so only the
            // plain price shows. A bad external price makes save equal the whole new price.
            val newPriceValue = newPrice.toDoubleOrNull() ?: 0.0
            val externalPriceValue = externalBiddingPrice.toDoubleOrNull() ?: 0.0
            val save = newPriceValue - externalPriceValue
            if (save >= 0.0) {
                // Locale.US keeps the decimal separator a dot whatever the device locale. Example:
                // newPrice "25.98", external "20" gives save 5.98 and "20万 省5.98万元".
                val saveText = FormatUtil.trimTrailingZeroFraction(String.format(Locale.US, "%.2f", save))
                "${bill.externalBiddingPrice}万 省${saveText}万元"
            } else {
                "${bill.externalBiddingPrice}万元"
            }
        }
    } else {
        ""
    }

    // 检查必填字段
    if (carSystem.isBlank() || (bill.billType != "新车" && (firstLicenceDate.isBlank() || vehicleMileage.isBlank())) || motorMerge.isBlank() || carColor.isBlank()) {
        // The toast fires on every rebuild, including the first one on entry, and the text is
        // still built with the missing fields left empty. New cars are exempt from the date and
        // mileage checks.
        Uni.showToast("车辆信息不全")
    }

    // 根据类型生成不同的介绍文本
    return when (type) {
        // 0 = 特价车
        0 -> {
            buildString {
                append("【品牌车型】$carSystem")
                // New cars use different price labels. Tabs 0 and 1 omit date and mileage for new
                // cars, but tab 3 always includes them.
                append("\n【${if (bill.billType == "新车") "厂指导价" else "新车含税"}】$newPriceText")
                append("\n【${if (bill.billType == "新车") "我们仅售" else "现在仅售"}】$externalBiddingPriceText")
                if (bill.billType != "新车") {
                    append("\n【上牌日期】$firstLicenceDate")
                    append("\n【表显里程】$vehicleMileage")
                }
                append("\n【发变配置】$motorMerge")
                append("\n【外观内饰】$carColor")
                append("\n【配置简介】$remarksText")
            }
        }

        // 1 = 精品车
        1 -> {
            buildString {
                append("【品牌车型】$carSystem")
                if (bill.billType != "新车") {
                    append("\n【上牌日期】$firstLicenceDate")
                    append("\n【表显里程】$vehicleMileage")
                }
                append("\n【发变配置】$motorMerge")
                append("\n【外观内饰】$carColor")
                append("\n【配置简介】$remarksText")
            }
        }

        // 2 = 描述
        2 -> "个人家用精品车，平时用车很少很爱惜，一般只是上下班两点一线的使用，车况非常好和新车没有太大差别，每次保养也做的非常仔细，整车非常干净整洁，您买回去就可以直接使用了。二手好车是可遇不可求的，您如果感兴趣，可以先看看实车试驾一下噢。"

        // 3 = 新到通知
        3 -> {
            buildString {
                append("【新到】$firstLicenceDate $carSystem")
                append("\n【特价】$externalBiddingPriceText")
                append("\n【里程】$vehicleMileage")
                append("\n【动力】$motorMerge")
                append("\n【配置】$remarksText")
            }
        }

        else -> ""
    }
}

/**
 * 格式化上牌日期
 */
private fun formatFirstLicenceForIntro(firstLicenceDate: String): String {
    if (firstLicenceDate.isBlank() || firstLicenceDate == "新车未上牌") {
        return firstLicenceDate
    }

    return if (firstLicenceDate.contains("年")) {
        firstLicenceDate
    } else {
        val list = firstLicenceDate.split("-")
        if (list.size >= 2) {
            // Keeps year and month and drops the day without padding changes. Example:
            // "2020-05-12" becomes "2020年05月". Text already containing 年 and 新车未上牌 pass through
            // unchanged.
            list[0] + "年" + list[1] + "月"
        } else {
            firstLicenceDate
        }

    }
}

/**
 * 格式化里程
 */
private fun formatMileageForIntro(mileage: String, carType: String): String {
    if (mileage.isBlank()) return ""

    return if (carType == "摩托车") {
        // Motorcycles count in 公里 and other types in 万公里. Example: "3000" becomes "3000公里", and
        // "3.5" for a car becomes "3.5万公里". A value already carrying the unit is left alone.
        if (!mileage.contains("公里")) "${mileage}公里" else mileage
    } else {
        if (!mileage.contains("万公里")) "${mileage}万公里" else mileage
    }

}

/**
 * 车辆配置
 */
data class FeatureLabel(
    val id: Int,
    val name: String
)

/**
 * 解析车辆配置名称
 * 对应ids：[0]多功能方向盘 [1]换挡拨片 [2]方向盘加热 [3]主/副驾驶座电动调节 [4]前排座椅功能 [5]GPS导航系统 [6]巡航系统 [7]驾驶辅助影像 [8]天窗类型 [9]车窗一键升降功能 [10]车窗防夹手功能 [11]感应雨刷功能 [12]无钥匙进入功能 [13]无钥匙启动系统 [14]发动机启停技术 [15]自动泊车入位 [16]温度分区控制 [17]ISOFIX儿童座椅接口 [18]胎压监测功能 [19]车身稳定控制 [20]并线辅助 [21]车道偏离预警系统 [22]可变悬架功能 [23]中央差速器锁止功能
 */
private fun parseFeatureLabel(name: String, value: String): FeatureLabel {
    /**
     * Availability depends only on a ● in the value.
     */
    val available = value.contains("●")
    /**
     * The first matching branch wins, so branch order matters when one name contains another's
     * key. A known name keeps its id even when unavailable, with an empty label. Unknown names get
     * id -1.
     */
    return when {
        name.contains("多功能方向盘") -> FeatureLabel(0, if (available) "多功能方向盘" else "")
        name.contains("方向盘换挡") -> FeatureLabel(1, if (available) "换挡拨片" else "")
        name.contains("方向盘加热") -> FeatureLabel(2, if (available) "方向盘加热" else "")
        name.contains("主/副驾驶座电动调节") -> FeatureLabel(3, if (available) "电动调节座椅" else "")
        name.contains("前排座椅功能") -> FeatureLabel(4, if (available) "电加热座椅" else "")
        name.contains("GPS导航系统") -> FeatureLabel(5, if (available) "导航" else "")
        name.contains("巡航系统") -> FeatureLabel(6, if (available) "定速巡航" else "")
        name.contains("驾驶辅助影像") -> FeatureLabel(7, if (available) "倒车影像" else "")
        name.contains("天窗类型") -> FeatureLabel(
            8, if (available) {
                // Any available sunroof that is not panoramic is labelled 电动天窗.
                if (value.contains("全景天窗")) "全景天窗" else "电动天窗"
            } else {
                ""
            }
        )

        name.contains("车窗一键升降功能") -> FeatureLabel(9, if (available) "车窗一键升降" else "")
        name.contains("车窗防夹手功能") -> FeatureLabel(10, if (available) "车窗防夹手" else "")
        name.contains("感应雨刷功能") -> FeatureLabel(11, if (available) "自动感应雨刷" else "")
        name.contains("无钥匙进入功能") -> FeatureLabel(12, if (available) "无钥匙进入" else "")
        name.contains("无钥匙启动系统") -> FeatureLabel(13, if (available) "无钥匙启动" else "")
        name.contains("发动机启停技术") -> FeatureLabel(14, if (available) "发动机启停" else "")
        name.contains("自动泊车入位") -> FeatureLabel(15, if (available) "自动停车入位功能" else "")
        name.contains("温度分区控制") -> FeatureLabel(16, if (available) "空调温度分区控制" else "")
        name.contains("ISOFIX儿童座椅接口") -> FeatureLabel(17, if (available) "有儿童座椅接口" else "")
        name.contains("胎压监测功能") -> FeatureLabel(18, if (available) "胎压监测功能" else "")
        name.contains("车身稳定控制") -> FeatureLabel(19, if (available) "车身稳定控制系统" else "")
        name.contains("并线辅助") -> FeatureLabel(20, if (available) "并线辅助系统" else "")
        name.contains("车道偏离预警系统") -> FeatureLabel(21, if (available) "车道偏离预警系统" else "")
        name.contains("可变悬架功能") -> FeatureLabel(22, if (available) "可变悬架功能" else "")
        name.contains("中央差速器锁止功能") -> FeatureLabel(23, if (available) "中央差速器锁止功能" else "")
        else -> FeatureLabel(-1, "")
    }
}

/**
 * 获取下一个到期时间
 */
private fun nextExpires(current: String, dates: List<String>): String {
    if (dates.isEmpty()) return ""
    // indexOf finds the first occurrence, so with duplicate dates the one after the first copy is
    // returned.
    val index = dates.indexOf(current)
    if (index < 0) return dates.first()
    // The list is treated as a cycle. For [a, b, c], current c returns a, and an unknown current
    // also returns a.
    return if (index == dates.lastIndex) dates.first() else dates[index + 1]
}
