package cn.valrorio.finance.pages.bookset.manage.linkbook

// No-op click handler for cards that cannot be edited.
internal object ManageLinkbookContentItemLambda : Function1<LinkBookItem, Unit> {
	/**
	 * Returns immediately so read-only cards ignore taps; there is no state to change.
	 */
	override operator fun invoke(it: LinkBookItem) {
	}
}
