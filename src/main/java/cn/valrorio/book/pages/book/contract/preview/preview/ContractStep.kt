/*
 * Holds contract step codes as compile-time Int constants from 0 to 18, each value distinct, so
 * callers compare plain integers instead of an enum type, and new steps need an unused number.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

/**
 * Being internal, these constants are visible only within this module.
 */
internal object ContractStep {
    const val Edit = 0 //编辑
    const val Send = 1 //从草稿箱发送
    const val Approval = 2 //待平台审核
    const val JiafangWaiting = 3 //待甲方签署
    const val JiafangSignature = 4 //甲方已签署
    const val JiafangDrop = 5
    const val JiafangRevoke = 6
    const val YifangWaiting = 7 //待乙方签署
    const val YifangSignature = 8 //乙方已签署
    const val YifangRefuse = 9 //乙方拒签
    const val ContractExpired = 10 //已失效
    const val ContractValid = 11 //生效中
    const val RefuseApproval = 12
    const val RevokeApproval = 13
    const val JiafangBreak = 14
    const val ContractBreak = 15 //作废
    const val BingfangWaiting = 16 //待丙方签署
    const val BingfangSignature = 17 //丙方已签署
    const val BingfangRefuse = 18 //丙方拒签

}
