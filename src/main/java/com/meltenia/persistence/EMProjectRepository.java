package com.meltenia.persistence;

import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.GraphDataBlob;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectArtefact;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link IProjectRepository} that stores {@link Project project aggregations}
 * and {@link MelteniaGraph graphs} inside of relational DBs.
 * Accepts any {@link javax.persistence.EntityManager}.
 * Provides additional methods to store {@link TemporalGraph}s and {@link DependencyGraph}s.
 */
public class EMProjectRepository extends ProjectArtefactRepository<Project> implements IProjectRepository {
    private static final Logger logger = LogManager.getLogger();
    private final GraphDataBlobRepository graphRepo;

    public EMProjectRepository(EntityManager em) {
        super(em);
        this.graphRepo = new GraphDataBlobRepository(em);
    }

    @Override
    public Optional<Project> findById(Long projectId) {
        return findById(Project.class, projectId);
    }

    @Override
    public List<Project> findAll() {
        // "project" is the JPQL entity name, not the table name.
        return getEm().createQuery("FROM project", Project.class).getResultList();
    }

    @Override
    public Optional<Project> findById(String ownerId, Long projectId) {
        TypedQuery<Project> query;
        /* Projects without an owner are only found when no owner is given */
        if (ownerId == null) {
            // A null owner matches only projects whose ownerId is null, never projects of any
            // owner.
            query = getEm().createQuery("FROM project as p where p.ownerId is null and p.id = ?1", Project.class);
            query.setParameter(1, projectId);
        } else {
            query = getEm().createQuery("FROM project as p where p.ownerId = ?1 and p.id = ?2", Project.class);
            query.setParameter(1, ownerId);
            query.setParameter(2, projectId);
        }
        return query.getResultStream().findFirst();
    }

    @Override
    public Optional<Project> findByName(String ownerId, String projectName) {
        TypedQuery<Project> query;
        /* Projects without an owner are only found when no owner is given */
        if (ownerId == null) {
            query = getEm().createQuery("FROM project as p where p.ownerId is null and p.name = ?1", Project.class);
            query.setParameter(1, projectName);
        } else {
            query = getEm().createQuery("FROM project as p where p.ownerId = ?1 and p.name = ?2", Project.class);
            query.setParameter(1, ownerId);
            query.setParameter(2, projectName);
        }
        return query.getResultStream().findFirst();
    }

    @Override
    public void saveDependencyGraph(Project project, Version version) throws TransactionException {
        // Any previous blob for this version is removed first, because findBlob expects at most
        // one blob per artefact.
        Optional<GraphDataBlob> blobOpt = graphRepo.findBlob(version);
        if (blobOpt.isPresent()) {
            graphRepo.delete(blobOpt.get());
        }

        /* Convert the aggregated dependency graph to a byte array to store it in the DB.
         * The bean representation of versions should not contain full dependency graphs as they
         * contain large amounts of garbage statement data.
         */
        var managedVersion = project.getVersions().stream()
                .filter(v -> v.equals(version))
                .findFirst()
                .orElseThrow(() -> new TransactionException("Version instance does not belong to given project or project was not saved before performing this operation."));
        // The version from the project's own list is the one that gets changed and serialised, not
        // the argument. Its current graph is kept so it can be restored once the blob is saved.
        var emptyGraph = managedVersion.getDependencyGraph();
        managedVersion.setDependencyGraph(version.getDependencyGraph());
        managedVersion.setRawSourceCodePaths(version.getRawSourceCodePaths());
        managedVersion.setVersionControlSystem(version.getVersionControlSystem());

        // The blob is built while the managed version holds the full graph and the argument's
        // source paths and version control system.
        GraphDataBlob blob = new GraphDataBlob(managedVersion);
        graphRepo.save(blob);
        // Only the graph is put back; the source paths and version control system copied above
        // stay on the managed version.
        managedVersion.setDependencyGraph(emptyGraph);
        graphRepo.flush();
    }

    @Override
    public Optional<DependencyGraph> loadDependencyGraph(Version version) {
        return loadGraphOf(version, new DependencyGraph());
    }

    @Override
    public void saveTemporalGraph(Project project) throws TransactionException {
        // At most one blob per artefact is kept, so the existing one is deleted before the new one
        // is saved.
        Optional<GraphDataBlob> blobOpt = graphRepo.findBlob(project);
        if (blobOpt.isPresent()) {
            graphRepo.delete(blobOpt.get());

        }
        GraphDataBlob blob = new GraphDataBlob(project);

        graphRepo.save(blob);
        graphRepo.flush();

    }

    @Override
    public Optional<TemporalGraph> loadTemporalGraph(Project project) {
        return loadGraphOf(project, new TemporalGraph());
    }


    /**
     * Retrieves the corresponding {@link GraphDataBlob} for a given {@link ProjectArtefact}
     * and deserializes it from its binary representation into the given destination graph.
     * This does not alter the project artefact.
     *
     * @param artefact    the artefact the graph belongs to
     * @param destination the graph to fill with the stored data
     * @param <G>         the graph type
     * @return the filled destination graph, or empty if no blob is stored for the artefact
     */
    private <G extends MelteniaGraph> Optional<G> loadGraphOf(ProjectArtefact artefact, G destination) {
        // The destination is filled in place and returned; it stays untouched when no blob exists.
        var blob = graphRepo.findBlob(artefact);

        /* Deserialize the stored blob into the destination graph. */
        if (blob.isPresent()) {
            destination.fromBytes(blob.get().getBlob());
            return Optional.of(destination);
        }
        return Optional.empty();
    }

    @Override
    public void deleteVersion(Project project, Version version) throws TransactionException {
        doTransaction(() -> {
            // The blob is removed with a bulk query inside the same transaction that removes the
            // version from the project.
            graphRepo.deleteProjectArtefact(version);
            project.moveLastAnalysedVersionBefore(version);
            project.getVersions().remove(version);
            // The version is removed from the collection, so merging the project persists the
            // removal.
            getEm().merge(project);
        });
        // The version's instants leave the stored temporal graph. The project keeps an empty one,
        // so the next analysis loads the stored graph and recovers it from the last analysed version.
        Optional<TemporalGraph> temporalGraph = loadTemporalGraph(project);
        if (temporalGraph.isPresent()) {
            temporalGraph.get().removeInstants(version);
            project.setTemporalGraph(temporalGraph.get());
            saveTemporalGraph(project);
        }
        project.setTemporalGraph(new TemporalGraph());
    }

    @Override
    public List<Project> findAll(String ownerId) {
        TypedQuery<Project> query;
        if (ownerId == null) {
            query = getEm().createQuery("FROM project as p where p.ownerId is null", Project.class);
        } else {
            query = getEm().createQuery("FROM project as p where p.ownerId = ?1", Project.class);
            query.setParameter(1, ownerId);
        }
        return query.getResultList();
    }

}
