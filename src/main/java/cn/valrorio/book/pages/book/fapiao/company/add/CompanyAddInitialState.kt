/*
 * Starting state for adding a company: a book id plus default company info.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

data class CompanyAddInitialState(
    val bookId: Long = 0,
    val info: AddCompanyInfoState = AddCompanyInfoState(),
)
