/*
 * Three fixed pick modes, NONE, ADD and MODIFY, carrying no state or behavior.
 */
package cn.valrorio.book.pages.book.attendance.special_date

enum class SpecialDatePickType {
    NONE,
    ADD,
    MODIFY;
}
