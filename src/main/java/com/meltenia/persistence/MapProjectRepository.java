/*
 * Keeps projects in memory keyed by id, and dependency graphs keyed by version id, without a
 * database or transactions. Temporal graphs stay on the project objects, so saving one re-saves
 * the project and loading returns its field. Update, close and flush do nothing because the map
 * holds the caller's own instances.
 */
package com.meltenia.persistence;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

public class MapProjectRepository implements IProjectRepository {
    private final Map<Long, Project> projectMap = new HashMap<>();
    private final Map<String, DependencyGraph> versionMap = new HashMap<>();
    /**
     * Seed 0 makes each instance hand out the same id sequence.
     */
    private final Random random = new Random(0);

    @Override
    public void save(Project project) {
        // A project without id gets the next long from the seeded generator, negative values
        // included.
        if (project.getId() == null)
            project.setId(random.nextLong());
        projectMap.put(project.getId(), project);
    }

    @Override
    public void delete(Project project) {
        projectMap.remove(project.getId());
    }

    @Override
    public void update(Project project) {

    }

    @Override
    public Optional<Project> findById(Long projectId) {
        // Scans every value; a null projectId matches nothing.
        return projectMap.values().stream().filter(p -> p.getId().equals(projectId)).findFirst();
    }

    @Override
    public List<Project> findAll() {
        return new ArrayList<>(projectMap.values());
    }

    @Override
    public void close() {

    }

    @Override
    public void saveDependencyGraph(Project project, Version version) {
        versionMap.put(version.getVersionId(), version.getDependencyGraph());
    }

    @Override
    public Optional<DependencyGraph> loadDependencyGraph(Version version) {
        return Optional.ofNullable(versionMap.getOrDefault(version.getVersionId(), null));
    }

    @Override
    public void saveTemporalGraph(Project project) throws TransactionException {
        save(project);
    }

    @Override
    public Optional<TemporalGraph> loadTemporalGraph(Project project) {
        // Optional.of throws NullPointerException when the project holds no temporal graph.
        return Optional.of(project.getTemporalGraph());
    }

    @Override
    public void deleteVersion(Project project, Version version) {
        versionMap.remove(version.getVersionId());
        project.moveLastAnalysedVersionBefore(version);
        project.getVersions().remove(version);
        // The temporal graph loses the version's instants in place and stays on the project.
        project.getTemporalGraph().removeInstants(version);
    }

    @Override
    public Optional<Project> findByName(String ownerId, String name) {
        // Objects.equals lets a null ownerId match only projects without an owner.
        return findAll().stream()
                .filter(p -> Objects.equals(p.getOwnerId(), ownerId) && p.getName().equals(name))
                .findFirst();
    }

    @Override
    public void flush() {

    }

    @Override
    public List<Project> findAll(String ownerId) {
        return this.findAll().stream().filter(p -> Objects.equals(p.getOwnerId(), ownerId)).toList();
    }

    @Override
    public Optional<Project> findById(String ownerId, Long id) {
        // Projects come from findAll(ownerId), so only those with exactly this owner, or none when
        // ownerId is null, are checked for the id.
        return this.findAll(ownerId).stream()
                .filter(p -> (p.getOwnerId() == null || p.getOwnerId().equals(ownerId))
                        && p.getId().equals(id))
                .findFirst();
    }
}
