package com.jetbrains.toolbox

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Cache for projects grouped by some key.
 */
open class ProjectCache {

    private val lock = ReentrantLock()

    private val projects = HashMap<String, ProjectSnapshot>()

    fun hasProject(key: String): Boolean = lock.withLock {
        projects.containsKey(key)
    }

    open fun put(key: String, snapshot: ProjectSnapshot): Unit = lock.withLock {
        projects.put(key, snapshot)
    }

    /**
     * Creates a copy of the project list bound to the key [key]
     * and returns it.
     *
     * @see com.jetbrains.toolbox.Project.copy
     */
    open fun getProjects(key: String): List<Project> =
        lock.withLock {
            projects[key]?.projects?.map { project -> project.copy(children = project.children.toMutableList()) } ?: emptyList()
        }

    /**
     * Informs about the last change to the cache bound by the key [key].
     */
    fun getLastModified(key: String): Long = lock.withLock {
        // Instant.MIN cannot be expressed in epoch milliseconds, so the smallest long stands in for it.
        projects[key]?.lastModified ?: Long.MIN_VALUE
    }
}
