package com.meltenia.data.project;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.ConfigurationToYamlConverter;
import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Holds one analysed codebase: its name, owner, group, source locations, known versions and a
 * marker for the last analysed version index. Versions live in a set ordered by index, and
 * progress moves through the marker: nonAnalysedVersions picks versions above it, and
 * moveLastAnalysedVersionBefore rolls it back past a failed version. The language and other
 * analysis settings are saved through a converter as a text column, and so is the results summary.
 * The version control system and temporal graph exist only in memory.
 */
@Entity(name = "project")
@Table(name = "projects", uniqueConstraints = @UniqueConstraint(name = "project_name_unique", columnNames = {"name", "owner_id"}))
public class Project extends ProjectArtefact {

    @Column(name = "name", nullable = false)
    private String name;

    // Index of the last analysed version; it starts at 0 and becomes -1 when
    // moveLastAnalysedVersionBefore finds no earlier successful version.
    @Column(name = "last_version_analysed_index", nullable = false)
    private long lastVersionAnalysed = 0;

    @OneToMany(targetEntity = ProjectLocation.class, orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<ProjectLocation> projectLocations = new ArrayList<>();

    @Column(name = "owner_id", nullable = true)
    private String ownerId = null;

    @Column(name = "group_id", nullable = true)
    private String groupId = null;

    // The TreeSet orders versions by Version.compareTo, which compares only versionIndex, so a
    // second version with an index already present is not added.
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @OrderBy
    private SortedSet<Version> versions = new TreeSet<>();

    @Transient
    private IVersionControlSystem versionControlSystem;

    // Transient, so a project loaded from the database starts with an empty TemporalGraph, not the
    // one built before saving.
    @Transient
    private TemporalGraph temporalGraph = new TemporalGraph();

    @Column(name = "analysis_configuration_yaml", columnDefinition = "TEXT")
    @Convert(converter = ConfigurationToYamlConverter.class)
    private AnalysisConfiguration analysisConfiguration = new AnalysisConfiguration();

    @Column(name = "results_summary_yaml", columnDefinition = "TEXT")
    @Convert(converter = ProjectResultsSummaryYamlConverter.class)
    private ProjectResultsSummary resultsSummary = new ProjectResultsSummary();

    // Keeps the language in the analysis configuration rather than in a column of its own, and
    // copies the locations into a fresh list.
    public Project(String name, ProgrammingLanguage programmingLanguage, ProjectLocation... projectLocations) {
        // Checked only when assertions are enabled; otherwise a project with no locations is built
        // without error.
        assert (projectLocations.length > 0);

        this.name = name;
        this.analysisConfiguration.getParser().setProgrammingLanguage(programmingLanguage);
        this.projectLocations = new ArrayList<>();
        Collections.addAll(this.projectLocations, projectLocations);
    }

    public Project() {

    }

    public String getName() {
        return name;
    }

    public Project setName(String name) {
        this.name = name;
        return this;
    }

    public ProgrammingLanguage getProgrammingLanguage() {
        return analysisConfiguration.getParser().getProgrammingLanguage();
    }

    public Project setProgrammingLanguage(ProgrammingLanguage programmingLanguage) {
        analysisConfiguration.getParser().setProgrammingLanguage(programmingLanguage);
        return this;
    }

    public long getLastAnalysedVersionIndex() {
        return lastVersionAnalysed;
    }

    public Project setLastVersionAnalysed(long lastVersionAnalysed) {
        this.lastVersionAnalysed = lastVersionAnalysed;
        return this;
    }


    public List<ProjectLocation> getProjectLocations() {
        return projectLocations;
    }

    public Set<Path> getProjectLocationPaths() {
        return getProjectLocations().stream().map(ProjectLocation::getLocation).collect(Collectors.toSet());
    }

    // Wraps the single location in a mutable list, so later additions through
    // getProjectLocations() still work.
    public Project setProjectLocations(ProjectLocation projectLocation) {
        ArrayList<ProjectLocation> locations = new ArrayList<>();
        locations.add(projectLocation);
        return setProjectLocations(locations);
    }

    public Project setProjectLocations(List<ProjectLocation> projectLocations) {
        // Keeps the caller's list itself, not a copy, so changes to that list show in this
        // project.
        this.projectLocations = projectLocations;
        return this;
    }

    public SortedSet<Version> getVersions() {
        return versions;
    }

    // Does not pass the version control system to the new versions; call setVersionControlSystem
    // afterwards if they need it.
    public Project setVersions(SortedSet<Version> versions) {
        this.versions = versions;
        return this;
    }

    public Project setVersionControlSystem(IVersionControlSystem versionControlSystem) {
        this.versionControlSystem = versionControlSystem;
        // Only versions already in the set get the system; versions added later must be given it
        // separately.
        this.versions.forEach(v -> v.setVersionControlSystem(versionControlSystem));
        return this;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public IVersionControlSystem getVersionControlSystem() {
        return this.versionControlSystem;
    }

    public TemporalGraph getTemporalGraph() {
        return temporalGraph;
    }

    public void setTemporalGraph(TemporalGraph temporalGraph) {
        this.temporalGraph = temporalGraph;
    }

    public AnalysisConfiguration getAnalysisConfiguration() {
        return analysisConfiguration;
    }

    public Project setAnalysisConfiguration(AnalysisConfiguration analysisConfiguration) {
        this.analysisConfiguration = analysisConfiguration;
        return this;
    }

    public ProjectResultsSummary getResultsSummary() {
        return resultsSummary;
    }

    public void setResultsSummary(ProjectResultsSummary resultsSummary) {
        this.resultsSummary = resultsSummary;
    }

    public SortedSet<Version> nonAnalysedVersions() {
        // Collects into a new TreeSet, so the result keeps index order and editing it leaves
        // versions untouched. With the marker at 2 and versions 1 to 4, it returns 3 and 4.
        return getVersions().stream().filter(v -> v.getVersionIndex() > getLastAnalysedVersionIndex()).collect(TreeSet::new, TreeSet::add, TreeSet::addAll);
    }

    /**
     * When the given version is the last analysed one, the marker moves back to the latest earlier
     * version that analysed successfully. For example, if 4 is given, 3 failed and 2 succeeded,
     * the marker becomes 2. If there is no such version it becomes -1.
     */
    public void moveLastAnalysedVersionBefore(Version version) {
        // Any other version leaves the marker where it is.
        if (version.getVersionIndex() == getLastAnalysedVersionIndex()) {
            // Reverse natural order walks the indexes downward, so the first earlier successful
            // version found is the nearest one.
            Optional<Version> previousAnalysedVersion = getVersions().stream()
                    .sorted(Collections.reverseOrder())
                    .filter(v -> v.getVersionIndex() < version.getVersionIndex())
                    .filter(Version::getIsSuccessfullyAnalysed)
                    .findFirst();

            /* Set index to last successfully analysed version */
            setLastVersionAnalysed(previousAnalysedVersion.map(Version::getVersionIndex).orElse(-1L));
        }
    }

    // Linear search by versionId; a null argument matches nothing and gives an empty Optional.
    public Optional<Version> findVersion(String versionId) {
        return getVersions().stream().filter(v -> v.getVersionId().equals(versionId)).findFirst();
    }

    long versionsCount() {
        return getVersions().size();
    }

    // A project's graph is its temporal graph, so a GraphDataBlob built from a project stores that
    // graph's bytes.
    @Override
    public MelteniaGraph getMelteniaGraph() {
        return getTemporalGraph();
    }

    @Override
    public String toString() {
        // Expects a language to be set; a null language throws NullPointerException here.
        return String.format("Project(%d, %s, %s, %s, %s)", getId(), this.name, this.getProgrammingLanguage().toString(), this.versions, this.projectLocations);
    }

    // Matches the marker exactly, so the result is empty when the marker is -1 or no stored
    // version has that index.
    public Optional<Version> getLastAnalysedVersion() {
        return this.versions.stream().filter(v -> v.getVersionIndex() == this.lastVersionAnalysed).findFirst();
    }
}
