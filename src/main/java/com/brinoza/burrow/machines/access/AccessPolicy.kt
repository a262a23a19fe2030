/*
 * Keeps one set of Stage values per machine and project pair. It can be read for a single pair,
 * for every machine of one project, or for every project of one machine.
 */
package com.brinoza.burrow.machines.access

import com.brinoza.burrow.secrets.model.Stage
import java.util.UUID

/** The categories each machine may read per project. Implemented by ExposedMachineGrantStore. */
interface AccessPolicy {
    fun getCategories(machineId: UUID, projectId: UUID): Set<Stage>
    fun setCategories(machineId: UUID, projectId: UUID, categories: Set<Stage>)
    fun getCategoriesByMachine(projectId: UUID): Map<UUID, Set<Stage>>
    fun getCategoriesByProject(machineId: UUID): Map<UUID, Set<Stage>>
    fun countMachinesPerProject(): Map<UUID, Int>
    fun countMachinesPerCategory(projectId: UUID): Map<String, Int>
    /**
     * Grants can be dropped in bulk by machine or by project, matching the two read directions
     * above.
     */
    fun deleteByMachine(machineId: UUID)
    fun deleteByProject(projectId: UUID)
}
