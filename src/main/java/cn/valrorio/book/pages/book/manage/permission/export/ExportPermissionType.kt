/*
 * Lists the seven exportable data kinds, each paired with a fixed lowercase apiValue string.
 */
package cn.valrorio.book.pages.book.manage.permission.export

enum class ExportPermissionType(val apiValue: String) {
    Car("car"),
    Daily("daily"),
    Appr("appr"),
    Invest("invest"),
    Customer("customer"),
    Attendance("attendance"),
    Assess("assess")
}
