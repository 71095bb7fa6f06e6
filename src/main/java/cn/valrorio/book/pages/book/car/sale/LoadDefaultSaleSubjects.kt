/*
 * Loads sale subjects for whichever default bookset id the state holds at call time.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

suspend fun loadDefaultSaleSubjects(
  defaultBooksetId: MutableState<Long>,
): List<SaleSubjectItem> = loadSaleSubjects(defaultBooksetId.value)
