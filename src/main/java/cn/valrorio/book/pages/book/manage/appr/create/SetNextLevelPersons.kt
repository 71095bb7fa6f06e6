package cn.valrorio.book.pages.book.manage.appr.create

/**
 * Copies the level with its persons swapped for next, the list remaining after a deletion.
 */
internal class SetNextLevelPersons(
    private val next: List<CreateFlowPerson>,
) : (CreateFlowLevel) -> CreateFlowLevel {
    override fun invoke(level: CreateFlowLevel): CreateFlowLevel = level.copy(persons = next)
}
