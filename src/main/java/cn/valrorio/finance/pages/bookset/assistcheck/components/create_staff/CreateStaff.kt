package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import kotlin.text.Regex

// Pattern used to check mainland mobile phone numbers.
private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
