package cn.valrorio.common.models

/**
 * Each constant carries its own name as its string value, so renaming a constant without keeping
 * the string changes what is sent or matched; keep value and name in step.
 */
enum class MsgType(val value: String) {

    /**-------------公告消息开始--------------*/
    SysNotice("SysNotice"),//系统公告
    /**-------------公告消息结束--------------*/

    /**-------------请求消息开始--------------*/
    HeartBeat("HeartBeat"), //心跳
    LoginInvalid("LoginInvalid"), //登录失效
    DeleteBookset("DeleteBookset"), // 删除帐套
    ExitBookset("ExitBookset"), // 退出帐套
    RemoveBookset("RemoveBookset"), // 移除成员
    RestoreBookset("RestoreBookset"), // 恢复帐套
    TransferBooksetRoot("TransferBooksetRoot"), //转移管理员
    ApplyJoinBookset("ApplyJoinBookset"), // 加入帐套
    ApplyJoinBooksetReply("ApplyJoinBooksetReply"), // 加入帐套回复

    /**
     * These book messages mirror the bookset ones above with distinct strings, so both sets stay
     * separate types and neither replaces the other.
     */
    ApplyJoin("ApplyJoin"), // 加入帐套
    ApplyJoinReply("ApplyJoinReply"), // 加入帐套回复
    DeleteBook("DeleteBook"), // 删除帐套
    ExitBook("ExitBook"), // 退出帐套
    RemoveBook("RemoveBook"), // 移除成员
    RestoreBook("RestoreBook"), // 恢复帐套
    TransferRoot("TransferRoot"), //转移管理员

    PartnerBill("PartnerBill"),//合伙人账单协同邀请
    ColleagueBill("ColleagueBill"),//同事账单协同邀请
    /**
     * StaffBill differs from ColleagueBill only in going to shop colleagues; the comment text is
     * shared, but the string is not.
     */
    StaffBill("StaffBill"),//同事账单协同邀请-给门店同事
    PartnerBillReply("PartnerBillReply"),//账单协同回复
    ColleagueBillReply("ColleagueBillReply"),//同事账单协同回复
    CreateBill("CreateBill"),// 发布账单
    AddBillCost("AddBillCost"),//新增费用
    AddBillSale("AddBillSale"),//新增销售
    ModifyBill("ModifyBill"),//修改账单
    ModifyBillCost("ModifyBillCost"),//修改费用
    ModifyBillSale("ModifyBillSale"),//修改销售
    DeleteBill("DeleteBill"),// 删除账单
    RestoreBill("RestoreBill"),//恢复账单
    AdjustPrice("AdjustPrice"),//调价
    ReducedPrice("ReducedPrice"),//降价
    RisePrice("RisePrice"),//涨价提醒
    CreateDailyBill("CreateDailyBill"),// 发日账单
    ModifyDailyBill("ModifyDailyBill"),// 修改日账单
    DeleteDailyBill("DeleteDailyBill"),// 删除日账单
    RestoreDailyBill("RestoreDailyBill"),// 恢复日账单
    Approval("Approval"),// 审核申请
    RecheckApproval("RecheckApproval"),// 重新申核
    RescindApproval("RescindApproval"),// 撤销申核
    RefuseApproval("RefuseApproval"),// 拒绝申核
    PassApproval("PassApproval"),// 通过申核
    PassApprovalCopies("PassApprovalCopies"),// 申核抄送
    DailyApproval("DailyApproval"),// 日账单审核申请
    RecheckDailyApproval("RecheckDailyApproval"),// 日账单重新申核
    RescindDailyApproval("RescindDailyApproval"),// 日账单撤销申核
    RefuseDailyApproval("RefuseDailyApproval"),// 日账单拒绝申核
    PassDailyApproval("PassDailyApproval"),// 日账单通过申核
    PassDailyApprovalCopies("PassDailyApprovalCopies"),// 日账单申核抄送
    CarStatusPerson("CarStatusPerson"),// 车态信息对接
    AnnuIns("AnnuIns"),// 增加或修改年检对接信息
    ComInsur("ComInsur"),// 增加或修改交强险对接信息
    SalePeriod("SalePeriod"),// 上架周期消息提醒
    AskOff("AskOff"),// 门店请假
    PassAskOff("PassAskOff"),// 通过请假
    RefuseAskOff("RefuseAskOff"),// 拒绝请假

    /**
     * Each stock-out and stock-in approval state has its own constant, so a handler must match the
     * Chu and Ru forms one by one.
     */
    ChuKuAppr("ChuKuAppr"),//出库申核
    RuKuAppr("RuKuAppr"),//入库申核
    RecheckChuKuAppr("RecheckChuKuAppr"),// 重新申核
    RecheckRuKuAppr("RecheckRuKuAppr"),// 重新申核
    PassChuKuAppr("PassChuKuAppr"),//出库申核
    PassChuKuApprCopies("PassChuKuApprCopies"),// 申核抄送
    RefuseChuKuAppr("RefuseChuKuAppr"),//出库申核
    PassRuKuAppr("PassRuKuAppr"),//入库申核
    PassRuKuApprCopies("PassRuKuApprCopies"),// 申核抄送
    RefuseRuKuAppr("RefuseRuKuAppr"),//入库申核

    PayDeposit("PayDeposit"),// 下订金
    AskFloorPrice("AskFloorPrice"),// 询底价
    CustomerOwner("CustomerOwner"),//客户归属
    CommonCustomer("CommonCustomer"),//提交共同客

    MyCustomer("MyCustomer"),//我的客户

    ShopSellCar("ShopSellCar"),// 发布门店卖车
    SellCar("SellCar"),// 个人发布卖车
    AskCar("AskCar"),// 发布求车
    KuaishouSellCar("KuaishouSellCar"),// 发布快手卖车
    KuaishouAskCar("KuaishouAskCar"),// 发布快手求车

    WxshopSellCar("WxshopSellCar"),// 发布微信小店卖车
    WxshopAskCar("WxshopAskCar"),// 发布微信小店求车

    DeleteStore("DeleteStore"), // 删除门店
    ExitStore("ExitStore"), // 退出门店
    RemoveStore("RemoveStore"), // 移除成员
    ExitMarket("ExitMarket"), // 退出市场
    RemoveMarket("RemoveMarket"), // 移除市场成员
    RestoreStore("RestoreStore"), // 恢复门店
    ApplyJoinStore("ApplyJoinStore"), // 加入门店
    ApplyJoinStoreReply("ApplyJoinStoreReply"), // 加入门店回复
    ApplyJoinMarket("ApplyJoinMarket"), // 加入市场
    ApplyJoinMarketReply("ApplyJoinMarketReply"), // 加入市场回复
    ApplyAgencyStore("ApplyAgencyStore"), // 申请代卖门店
    ApplyAgencyStoreReply("ApplyAgencyStoreReply"), // 申请代卖门店回复
    SetStoreManager("SetStoreManager"), //任命管理员
    RescindStoreRoot("RescindStoreRoot"), //撤销门店创建人身份
    TransferStoreRoot("TransferStoreRoot"), //转移管理员

    NewStockCar("NewStockCar"),// 新建门店采购车辆
    NewSoldCar("NewSoldCar"),// 新建门店售卖车辆
    DeleteCar("DeleteCar"),//删除车辆
    RestoreCar("RestoreCar"),//恢复车辆
    ShopAdjustPrice("ShopAdjustPrice"),//门店调价
    ShopReducedPrice("ShopReducedPrice"),//门店降价
    ShopRisePrice("ShopRisePrice"),//门店涨价提醒
    /**
     * ModifyPrice shares its comment with ShopAdjustPrice, yet its string differs, so the two are
     * never treated as the same type.
     */
    ModifyPrice("ModifyPrice"),//门店调价

    PreviewNotice("PreviewNotice"),//我的车源、我的求车浏览车源提醒  浏览提醒
    WholesaleRecommend("WholesaleRecommend"),//批发推荐
    WaitSignature("WaitSignature"),//批发待签字
    /**
     * The Yi and Jia forms mark the two sides of one wholesale order; each side gets its own
     * constant for the same event.
     */
    WaitSignatureYiModify("WaitSignatureYiModify"),//批发待签字
    OrderOkYiSignature("OrderOkYiSignature"),//批发成交待签字提醒
    CancelOrder("CancelOrder"),//已取消订单提醒
    OrderOkJiaSignature("OrderOkJiaSignature"),//批发成交待签字提醒
    WaitSignatureJiaModify("WaitSignatureJiaModify"),//批发待签字
    RefuseOrder("RefuseOrder"),//已拒绝订单提醒
    YiEvaluate("YiEvaluate"),//已评价提醒
    JiaEvaluate("JiaEvaluate"),//对方已评价提醒
    /**
     * Two meanings are given in this comment; the code holds just the one string either way.
     */
    JiaRepealFail("JiaRepealFail"),//对方不同意撤单  驳回撤单
    YiRepealFail("YiRepealFail"),//本方不同意撤单
    /**
     * The second note names an alternate reading of this reminder; only the string decides the
     * type.
     */
    DealSuccess("DealSuccess"),//成交提醒     对方未签字提醒
    DealFail("DealFail"),//未成交提醒    对方驳回提醒

    PublishClue("PublishClue"),//找车发布线索(发给地摊)
    ClueMsg("ClueMsg"),//找车、卖车发布线索提醒
    PersonalAuth("PersonalAuth"),//个人认证提醒
    ApprovalContract("ApprovalContract"),//合同审核提醒
    ContractApproval("ContractApproval"),//合同申核提醒
    RevokeContract("RevokeContract"),//合同撤销提醒
    RefuseContract("RefuseContract"),//合同拒绝申核提醒
    ContractValid("ContractValid"),//合同生效提醒
    ContractBreak("ContractBreak"),//合同违约提醒
    CompanyAuth("CompanyAuth"),//企业认证提醒

    /**-------------请求消息结束--------------*/
}
