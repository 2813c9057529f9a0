/*
 * Stores an artefact's graph as a byte array in its own table, one row per artefact. The
 * constructor reads the bytes once from the artefact's graph, so the row holds a snapshot, and
 * later changes to that graph reach it only through setBlob. The artefact link is required, and
 * deleting the artefact row removes this row at database level.
 */
package com.meltenia.data.project;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity(name = "graph_blob")
@Table(name = "graphs_blobs")
public class GraphDataBlob implements IdEntity {

    @Id
    @Column(name = "id", updatable = false)
    @SequenceGenerator(name = "graph_blob_id_generator", sequenceName = "graph_blob_id_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "graph_blob_id_generator")
    private Long id;

    @OneToOne(targetEntity = ProjectArtefact.class, orphanRemoval = false, optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ProjectArtefact artifact;

    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Column(name = "graph_blob")
    private byte[] blob;

    /**
     * Expects a non-null artefact whose getMelteniaGraph() is non-null, or it throws
     * NullPointerException.
     */
    public GraphDataBlob(ProjectArtefact artifact) {
        this.artifact = artifact;
        this.blob = this.artifact.getMelteniaGraph().toBytes();
    }

    public GraphDataBlob() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProjectArtefact getArtifact() {
        return artifact;
    }

    public void setArtifact(ProjectArtefact entity) {
        this.artifact = entity;
    }

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

}
