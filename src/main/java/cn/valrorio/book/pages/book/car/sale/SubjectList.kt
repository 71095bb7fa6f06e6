/*
 * Hands the target bookset id straight to loadSaleSubjects and returns its list.
 */
package cn.valrorio.book.pages.book.car.sale

/**
 * 读取目标账套的销售科目，供发送凭证时选择科目使用。
 */
suspend fun loadSubjectList(targetBooksetId: Long): List<SaleSubjectItem> {
    return loadSaleSubjects(targetBooksetId)
}
