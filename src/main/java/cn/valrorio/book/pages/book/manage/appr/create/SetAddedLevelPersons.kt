package cn.valrorio.book.pages.book.manage.appr.create

/**
 * Returns a copy of the level whose persons are the given list, keeping the copy's other fields.
 */
internal class SetAddedLevelPersons(
    private val persons: List<CreateFlowPerson>,
) : (CreateFlowLevel) -> CreateFlowLevel {
    override fun invoke(level: CreateFlowLevel): CreateFlowLevel = level.copy(persons = persons)
}
