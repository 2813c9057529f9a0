/*
 * Narrows AbstractCRUDRepository to project artefact types and only passes the EntityManager up.
 */
package com.meltenia.persistence;

import com.meltenia.data.project.ProjectArtefact;

import javax.persistence.EntityManager;

public abstract class ProjectArtefactRepository<T extends ProjectArtefact> extends AbstractCRUDRepository<T> {

    public ProjectArtefactRepository(EntityManager em) {
        super(em);
    }
}
