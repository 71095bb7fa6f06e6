package cn.valrorio.book.pages.book.manage.appr.create

/**
 * Returns a copy of the level whose persons are exactly the given list, replacing rather than
 * appending.
 */
internal class SetLevelPersons(
    private val persons: List<CreateFlowPerson>,
) : (CreateFlowLevel) -> CreateFlowLevel {
    override fun invoke(level: CreateFlowLevel): CreateFlowLevel = level.copy(persons = persons)
}
