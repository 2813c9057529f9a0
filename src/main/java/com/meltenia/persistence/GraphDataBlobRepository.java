/*
 * Stores GraphDataBlob rows of the graph_blob entity with the transaction handling of
 * AbstractCRUDRepository. It looks blobs up and deletes them by the id of the project artefact
 * they belong to.
 */
package com.meltenia.persistence;

import com.meltenia.data.project.GraphDataBlob;
import com.meltenia.data.project.ProjectArtefact;
import com.google.inject.Inject;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

public class GraphDataBlobRepository extends AbstractCRUDRepository<GraphDataBlob> {

    @Inject
    public GraphDataBlobRepository(EntityManager em) {
        super(em);
    }

    @Override
    public Optional<GraphDataBlob> findById(Long blobId) {
        return super.findById(GraphDataBlob.class, blobId);
    }

    @Override
    public List<GraphDataBlob> findAll() {
        return getEm().createQuery("FROM graph_blob", GraphDataBlob.class).getResultList();
    }

    /**
     * getSingleResult throws NoResultException when no blob matches, which becomes empty here;
     * more than one match still throws.
     */
    public Optional<GraphDataBlob> findBlob(ProjectArtefact artefact) {
        try {
            return Optional.of(getEm().createQuery("FROM graph_blob WHERE artifact.id = ?1", GraphDataBlob.class)
                    .setParameter(1, artefact.getId())
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    public void deleteProjectArtefact(ProjectArtefact artefact) {
        // An artefact without id was never stored, so no blob can reference it. The bulk delete
        // does not open its own transaction, so it needs the caller's active one, as deleteVersion
        // provides.
        if (artefact.getId() != null) {
            getEm().createQuery("DELETE FROM graph_blob WHERE artifact.id = ?1")
                    .setParameter(1, artefact.getId())
                    .executeUpdate();
        }
    }
}
