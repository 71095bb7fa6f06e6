/*
 * Holds fixed lists of ItemsDataItem name and sort pairs for vehicle acquisition channels,
 * customer sources, daily sale and cost entries, vehicle labels and invoice holders. The two
 * source lists number from 0, so sort equals index there. The four smaller lists start at 1, so
 * sort is index plus one. The same name can carry a different sort value in another list.
 */
package cn.valrorio.common.constants

object ItemsData {
    /**
     * Channels are valued 0 to 22. Several names reappear in customerSourceItems with other
     * values: the old-customer referral entry is 7 here but 3 there, so a value is only meaningful
     * together with its list.
     */
    val channelItems = listOf(
        ItemsDataItem("寄售", 0),
        ItemsDataItem("置换", 1),
        ItemsDataItem("同行操作", 2),
        ItemsDataItem("同行介绍", 3),
        ItemsDataItem("本地同行批发", 4),
        ItemsDataItem("外地同行批发", 5),
        ItemsDataItem("亲戚朋友或介绍", 6),
        ItemsDataItem("老客户或老客户介绍", 7),
        ItemsDataItem("4S店置换", 8),
        ItemsDataItem("天天拍车", 9),
        ItemsDataItem("瓜子二手车", 10),
        ItemsDataItem("车速拍", 11),
        ItemsDataItem("人人车", 12),
        ItemsDataItem("人人快卖", 13),
        ItemsDataItem("58同城", 14),
        ItemsDataItem("汽车之家", 15),
        ItemsDataItem("汽车维修美容店", 16),
        ItemsDataItem("政府企事业单位", 17),
        ItemsDataItem("租赁公司", 18),
        ItemsDataItem("上门客户", 19),
        ItemsDataItem("其他网络来源", 20),
        ItemsDataItem("其他线下来源", 21),
        ItemsDataItem("其他来源", 22),
    )

    /**
     * Customer sources are valued 0 to 20 and end with other sources at 20. 58同城 is 7 here but 14
     * in channelItems.
     */
    val customerSourceItems = listOf(
        ItemsDataItem("朋友或朋友关系网", 0),
        ItemsDataItem("亲戚或亲戚关系网", 1),
        ItemsDataItem("熟人或熟人关系网", 2),
        ItemsDataItem("老客户或老客户介绍", 3),
        ItemsDataItem("二手车市场及其网络", 4),
        ItemsDataItem("线下实体店", 5),
        ItemsDataItem("其他线下来源", 6),
        ItemsDataItem("58同城", 7),
        ItemsDataItem("汽车之家", 8),
        ItemsDataItem("微信零售", 9),
        ItemsDataItem("微信批发", 10),
        ItemsDataItem("抖音", 11),
        ItemsDataItem("快手", 12),
        ItemsDataItem("微信视频号", 13),
        ItemsDataItem("淘宝咸鱼转转", 14),
        ItemsDataItem("其他网络来源", 15),
        ItemsDataItem("同行操作", 16),
        ItemsDataItem("同行批发", 17),
        ItemsDataItem("拍卖平台", 18),
        ItemsDataItem("中介", 19),
        ItemsDataItem("其他来源", 20),
    )

    //日常销售单的其他收入
    val dailySaleItems = listOf(
        ItemsDataItem("其他收入", 1),
    )

    //日常成本单的成本类型
    val dailyCostItems = listOf(
        ItemsDataItem("办公用品", 1),
        ItemsDataItem("车位房租", 2),
        ItemsDataItem("家具装修", 3),
        ItemsDataItem("工资福利", 4),
        ItemsDataItem("交通运输费", 5),
        ItemsDataItem("房租物业", 6),
        ItemsDataItem("展厅费", 7),
        ItemsDataItem("车位费", 8),
        ItemsDataItem("物业费", 9),
        ItemsDataItem("其他支出", 10),
    )

    //车辆标签
    val labelItems = listOf(
        ItemsDataItem("批发", 1),
        ItemsDataItem("零售", 2),
    )

    //开具发票
    val kaipiaoItems = listOf(
        ItemsDataItem("公司名下", 1),
        ItemsDataItem("个人名下", 2),
    )
}
