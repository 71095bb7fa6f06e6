package cn.valrorio.common.utils

/** 事件总线观测快照。 */
data class EventObserveSnapshot(
  val activeKeyCount: Int,
  val observedKeyCount: Int,
  val activeSubscriptionCount: Int,
  val totalOnCount: Int,
  val totalOffCount: Int,
  val totalOffAllCount: Int,
  val totalFireCount: Int,
  val totalOnceCount: Int,
  val totalCallbackErrorCount: Int,
  val records: List<EventObserveRecord>
)
