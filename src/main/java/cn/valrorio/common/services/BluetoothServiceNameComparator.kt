/*
 * Both names are upper-cased with the fixed US locale, so the order does not depend on the phone's
 * default locale.
 */
package cn.valrorio.common.services

/**
 * 蓝牙设备列表按名称（不区分大小写）排序。
 */
internal class BluetoothServiceNameComparator : Comparator<BluetoothServiceItem> {
    override fun compare(left: BluetoothServiceItem, right: BluetoothServiceItem): Int {
        return compareValues(left.name.uppercase(java.util.Locale.US), right.name.uppercase(java.util.Locale.US))
    }
}
