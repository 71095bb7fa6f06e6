/*
 * Carries five Boolean flags, each false unless set, one for each item labelled in the field
 * comments.
 */
package cn.valrorio.common.models

data class ShowTipBtnInfo(
    var annualInspection: Boolean = false,  //年检
    var salePeriod: Boolean = false,  //售保
    var commercialInsurance: Boolean = false, //商险
    var procedureMat: Boolean = false,  //过户
    var compulsoryInsurance: Boolean = false //交强

)
