package com.meltenia.data.project;

import com.meltenia.data.graphs.MelteniaGraph;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Common base of the persisted artefacts of a project (the project itself and its versions), each
 * of which carries a graph that is stored in a GraphDataBlob.
 */
@Entity(name = "project_artefact")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class ProjectArtefact implements IdEntity {

    @Id
    @Column(name = "id", updatable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public abstract MelteniaGraph getMelteniaGraph();
}
