/*
 * Holds list filter settings as immutable values: four lists of person references, seven lists of
 * plain strings, and two boolean flags.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.PersonFilterRef

/**
 * Every property defaults to an empty list or false, so ComplexCondition() sets no filter values,
 * and copy() can change one field while keeping the rest.
 */
data class ComplexCondition(
    val getcarPerson: List<PersonFilterRef> = emptyList(),
    val salePerson: List<PersonFilterRef> = emptyList(),
    val payPerson: List<PersonFilterRef> = emptyList(),
    val payeePerson: List<PersonFilterRef> = emptyList(),
    val filter: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val customerSource: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val loan: List<String> = emptyList(),
    val nomoreInDate: Boolean = false,
    val isLastPage: Boolean = false
)
