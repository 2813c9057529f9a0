/*
 * Extends the CRUD contract for projects with lookups scoped to an owner, and with saving, loading
 * and deleting a version's dependency graph and a project's temporal graph apart from plain
 * project saves.
 */
package com.meltenia.persistence;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Optional;

public interface IProjectRepository extends CRUDRepository<Project, Long> {
    void saveDependencyGraph(Project project, Version version) throws TransactionException;

    Optional<DependencyGraph> loadDependencyGraph(Version version);

    void saveTemporalGraph(Project project) throws TransactionException;

    Optional<TemporalGraph> loadTemporalGraph(Project project);

    void deleteVersion(Project project, Version version) throws TransactionException;

    /**
     * A null ownerId selects only projects without an owner in both implementations.
     */
    Optional<Project> findById(String ownerId, Long projectId);

    Optional<Project> findByName(String ownerId, String name);

    List<Project> findAll(String ownerId);
}
