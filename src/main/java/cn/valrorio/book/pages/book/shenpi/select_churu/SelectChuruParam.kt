package cn.valrorio.book.pages.book.shenpi.select_churu

// 查询条件参数类
data class SelectChuruParam(
    val type: String = "",              // 类型
    val proposer: SelectChuruPerson = SelectChuruPerson(), // 申请者
    val approver: SelectChuruPerson = SelectChuruPerson(), // 审批人
    val startDate: String = "",         // 开始时间
    val endDate: String = ""            // 结束时间
)
