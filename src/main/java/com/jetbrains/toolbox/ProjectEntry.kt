package com.jetbrains.toolbox

/**
 * A project as the model snapshot shows it, its tools sorted.
 */
class ProjectEntry(val project: Project) {
    fun prepare() {
        project.children.sort()
    }

    companion object {
        fun comparator(): Comparator<ProjectEntry> =
            Comparator { first, second -> ItemComparator2.instance.compare(first.project, second.project) }
    }
}
