/*
 * Pairs each customer permission kind with its request path.
 */
package cn.valrorio.book.pages.book.customer.permission

enum class CustomerPermissionKey(val api: String) {
    MyCustomer("accountBook/set/customer/permission/getMycustomer"),
    /**
     * Customer uses the bare prefix that the other four paths extend.
     */
    Customer("accountBook/set/customer/permission"),
    Search("accountBook/set/customer/permission/search"),
    Delete("accountBook/set/customer/permission/del"),
    Fail("accountBook/set/customer/permission/fail")
}
