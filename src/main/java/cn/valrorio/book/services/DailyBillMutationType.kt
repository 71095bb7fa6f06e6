/*
 * The three kinds of change a DailyBillMutation can carry: add, update and delete.
 */
package cn.valrorio.book.services

enum class DailyBillMutationType {
    ADD,
    UPDATE,
    DELETE
}
