package cn.valrorio.finance.pages.bookset.add.add

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today as yyyy-MM-dd, the date a new voucher gets. */
internal fun todayText(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

/** An empty voucher line on the debit (isJie true) or the credit side. */
internal fun createJourDefault(isJie: Boolean): AddVoucherJour = AddVoucherJour(isJie = isJie)
