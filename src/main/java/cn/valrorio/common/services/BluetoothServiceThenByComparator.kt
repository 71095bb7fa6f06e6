/*
 * Wraps another comparator and breaks its ties by deviceId, so items with equal names still sort
 * in a repeatable order.
 */
package cn.valrorio.common.services

/**
 * 在名称相同的情况下继续按设备ID排序。
 */
internal class BluetoothServiceThenByComparator(
    private val previous: Comparator<BluetoothServiceItem>
) : Comparator<BluetoothServiceItem> {
    override fun compare(left: BluetoothServiceItem, right: BluetoothServiceItem): Int {
        val previousResult = previous.compare(left, right)
        return if (previousResult != 0) previousResult else compareValues(left.deviceId, right.deviceId)
    }
}
