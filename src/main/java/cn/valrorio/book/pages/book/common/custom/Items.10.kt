package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.valrorio.book.services.BookCustomItem

@Composable
private fun DividerLine(color: Color) {
    // Half a dp is a hairline. At density 2.0 it is 0.5 × 2 = 1 px tall.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/**
 * Maps a list type and a picker title to its built-in defaults. Any type not listed here yields an
 * empty list, not an error.
 */
private fun buildDefaultItems(type: String, title: String): List<CustomItemsOption> {
    return when (type) {
        "bookDetail" -> {
            // The title must match this exact string. Any other title, including an empty one,
            // falls through to the transfer-out item.
            if (title == "选择投入事项") listOf(createItem("投入金额", 0))
            else listOf(createItem("转出金额", 0))
        }
        "car" -> {
            // Only the exact expense title selects cost items. Every other title gets the sale
            // items.
            if (title == "选择支出项目") defaultCarCostItems() else defaultCarSaleItems()
        }
        "daily" -> {
            if (title == "选择支出项目") defaultDailyCostItems() else defaultDailySaleItems()
        }
        "vehicletype" -> {
            listOf(
                createItem("微型轿车", 0),
                createItem("小型轿车", 1),
                createItem("小型面包车", 2),
                createItem("小型普通客车", 3),
                createItem("小型越野客车", 4),
                createItem("大型普通客车", 5),
                createItem("轻型普通货车", 6),
                createItem("轻型厢式货车", 7),
                createItem("轻型栏板货车", 8),
                createItem("轻型封闭式货车", 9),
                createItem("轻型多用途货车", 10),
                createItem("轻型非载货专项作业车", 11)
            )
        }
        "newCar" -> {
            // "newCar" shares the same defaults as "car", so changing either helper changes both
            // types.
            if (title == "选择支出项目") defaultCarCostItems() else defaultCarSaleItems()
        }
        "label" -> {
            // Sort values here start at 1, while most other lists start at 0.
            listOf(createItem("批发", 1), createItem("零售", 2))
        }
        "soldCost" -> {
            listOf(
                createItem("发动机机油", 0),
                createItem("机油滤清器", 1),
                createItem("空气滤清器", 2),
                createItem("空调滤清器", 3),
                createItem("蓄电池", 4),
                createItem("雨刷", 5),
                createItem("火花塞", 6),
                createItem("点火线圈", 7),
                createItem("高压线", 8),
                createItem("轮胎", 9),
                createItem("刹车片", 10),
                createItem("刹车盘", 11),
                createItem("防冻液", 12),
                createItem("人工费", 13)
            )
        }
        "soldName" -> {
            listOf(
                createItem("保养", 0),
                createItem("维修", 1),
                createItem("喷漆", 2),
                createItem("贴膜", 3),
                createItem("洗车", 4),
                createItem("抛光打蜡", 5)
            )
        }
        "soldSale" -> {
            listOf(createItem("其他收入", 0))
        }
        "soldShop" -> {
            listOf(createItem("售后门店1", 0))
        }
        "payType" -> {
            listOf(
                createItem("微信", 0),
                createItem("支付宝", 1),
                createItem("银行卡", 2),
                createItem("信用卡", 3),
                createItem("现金", 4),
                createItem("其他", 5)
            )
        }
        "customerSource" -> {
            defaultCustomerSourceItems()
        }
        "carChannel" -> {
            defaultCarChannelItems()
        }
        else -> emptyList()
    }
}

/**
 * 车辆来源默认值。
 */
private fun defaultCarChannelItems(): List<CustomItemsOption> {
    return listOf(
        createItem("寄售", 0),
        createItem("置换", 1),
        createItem("同行操作", 2),
        createItem("同行介绍", 3),
        createItem("本地同行批发", 4),
        createItem("外地同行批发", 5),
        createItem("亲戚朋友或介绍", 6),
        createItem("老客户或老客户介绍", 7),
        createItem("4S店置换", 8),
        createItem("天天拍车", 9),
        createItem("瓜子二手车", 10),
        createItem("车速拍", 11),
        createItem("人人车", 12),
        createItem("人人快卖", 13),
        createItem("58同城", 14),
        createItem("汽车之家", 15),
        createItem("汽车维修美容店", 16),
        createItem("政府企事业单位", 17),
        createItem("租赁公司", 18),
        createItem("上门客户", 19),
        createItem("其他网络来源", 20),
        createItem("其他线下来源", 21),
        createItem("其他来源", 22)
    )
}

/**
 * 客户来源/线索来源默认值。
 */
private fun defaultCustomerSourceItems(): List<CustomItemsOption> {
    return listOf(
        createItem("朋友或朋友关系网", 0),
        createItem("亲戚或亲戚关系网", 1),
        createItem("熟人或熟人关系网", 2),
        createItem("老客户或老客户介绍", 3),
        createItem("二手车市场及其网络", 4),
        createItem("线下实体店", 5),
        createItem("其他线下来源", 6),
        createItem("58同城", 7),
        createItem("汽车之家", 8),
        createItem("微信零售", 9),
        createItem("微信批发", 10),
        createItem("抖音", 11),
        createItem("快手", 12),
        createItem("微信视频号", 13),
        createItem("淘宝咸鱼转转", 14),
        createItem("其他网络来源", 15),
        createItem("同行操作", 16),
        createItem("同行批发", 17),
        createItem("拍卖平台", 18),
        createItem("中介", 19),
        createItem("其他来源", 20)
    )
}

/**
 * Sort values here start at 1, and the list order is the order shown in the picker.
 */
private fun defaultCarCostItems(): List<CustomItemsOption> {
    return listOf(
        createItem("收车价", 1),
        createItem("其他成本", 2),
        createItem("收车过户提档费", 3),
        createItem("二次过户提档费", 4),
        createItem("收车中介费", 5),
        createItem("卖车中介费", 6),
        createItem("抛光打蜡", 7),
        createItem("洗车", 8),
        createItem("全套(洗车+抛光打蜡)", 9),
        createItem("加油费", 10),
        createItem("调表", 11),
        createItem("脚垫", 12),
        createItem("包座椅 门板 车顶费", 13),
        createItem("消故障灯", 14),
        createItem("车票路费", 15),
        createItem("钣金喷漆", 16),
        createItem("维修保养", 17),
        createItem("保险年检", 17),
        createItem("轮毂翻新", 18),
        createItem("大灯内饰翻新", 19),
        createItem("违章曝光", 20),
        createItem("配钥匙", 21),
        createItem("换轮胎四轮定位", 22),
        createItem("质保成本", 23)
    )
}

private fun defaultCarSaleItems(): List<CustomItemsOption> {
    return listOf(
        createItem("销售价", 1),
        createItem("其他收入", 2),
        createItem("贷款返点", 3),
        createItem("贷款手续费", 4),
        createItem("保险返点", 5),
        createItem("退保险", 6),
        createItem("修理厂或保险返点", 7),
        createItem("处理违章曝光", 8),
        createItem("服务费", 9),
        createItem("质保收入", 10)
    )
}

private fun defaultDailyCostItems(): List<CustomItemsOption> {
    return listOf(
        createItem("办公用品", 1),
        createItem("车位房租", 2),
        createItem("家具装修", 3),
        createItem("工资福利", 4),
        createItem("交通运输费", 5),
        createItem("房租物业", 6),
        createItem("展厅费", 7),
        createItem("车位费", 8),
        createItem("物业费", 9),
        createItem("其他支出", 10)
    )
}

/**
 * Daily income has a single default. Other entries come from non-default items.
 */
private fun defaultDailySaleItems(): List<CustomItemsOption> {
    return listOf(createItem("其他收入", 1))
}

/**
 * Every built-in default gets id 0L unless one is passed in, so defaults can't be told apart by
 * id. Name or sort must be used instead.
 */
private fun createItem(itemName: String, sort: Int, id: Long = 0L): CustomItemsOption {
    return CustomItemsOption(id = id, itemName = itemName, sort = sort)
}

/**
 * The shown label comes from displayName, and id and sort are carried over as they are.
 */
private fun BookCustomItem.toCustomItemsOption(): CustomItemsOption {
    return CustomItemsOption(
        id = id,
        itemName = displayName,
        sort = sort
    )
}

/**
 * Reads both "id" and "itemId", and both "itemName" and "name", so maps using either key spelling
 * are handled. Each second lookup is passed as the second argument to the first.
 */
private fun Map<String, Any?>.toCustomItemsOption(): CustomItemsOption {
    return CustomItemsOption(
        id = asLong(this["id"], asLong(this["itemId"])),
        itemName = asString(this["itemName"], asString(this["name"])),
        sort = asInt(this["sort"])
    )
}
