package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.tinkerpop.gremlin.process.traversal.Order;
import org.apache.tinkerpop.gremlin.structure.T;

/**
 * Represents an abstract node corresponding to an entity that exists in a History View structure. This node can be used
 * to track the entity through different versions. To do so, the project node is connected to one instant node per version
 * through "hasInstant" edges.
 */
public abstract class ProjectNode extends MelteniaVertex {
	public static final String LABEL = "projectNode";

    /**
     * Holds only an instant created by addVersionInstant or the one cached by getLatestInstant. A
     * version that already has an instant leaves this field unchanged.
     */
    private InstantNode instant;

    /**
     * Adds an InstantEdge for the given version, or returns the existing one if the version already has an instant.
     * @param version The version filter with which to add the edge.
     * @return the InstantEdge for that version, already added to the instant.
     */
    public HasInstantEdge addVersionInstant(final Version version) {
        // Looking up the version first keeps this method from adding a second instant for a
        // version that already has one.
        final Optional<? extends InstantNode> instantOpt = this.getInstant(version);
        if(instantOpt.isEmpty()){
            // The new instant becomes the target of later setInstantProperty calls.
            instant = this.getGraph().addFramedVertex(InstantNode.class, T.label, "instantNode");
            final HasInstantEdge instantEdge = this.addFramedEdge("hasInstant", instant, HasInstantEdge.class);
            instantEdge.setVersion(version);
            return instantEdge;
        }
        return instantOpt.get().getInstantEdge();
    }

    /**
     * Sets a property for the current instant. If the instant does not exists, throws an exception.
     * @param name the name of the property.
     * @param value the value of the property.
     */
    public void setInstantProperty(final String name, final Object value){
        // This fails until addVersionInstant creates an instant or getLatestInstant caches one.
        if(this.instant == null){
            throw new IllegalArgumentException("Project node was not initialized with a version instant.");
        }
        this.instant.setProperty(name, value);
    }

    /**
     * Returns a sorted map with all existing versions of a given property.
     * 
     * @param name the property name.
     * @return A map from each tracked version to the property value in that version.
     */
    public <E> SortedMap<Version, E> values(final String name){
        return this.values(name, null);
    }

    /**
     * Returns a sorted map with all existing versions of a given property.
     * 
     * @param name the property name.
     * @param defaultValue The default value to use when the property was not found in that version.
     * @return A map from each tracked version to the property value in that version.
     */
    @SuppressWarnings("unchecked")
	public <E> SortedMap<Version, E> values(final String name, final E defaultValue) {
        // The TreeMap orders keys by Version's natural ordering. Two instants with equal versions
        // keep only the later value.
        final SortedMap<Version, E> values = new TreeMap<>();
        for(final InstantNode instantNode : this.getAllInstantsSorted()){
            values.put(instantNode.getVersion(), instantNode.getProperty(name, defaultValue));
        }
        return values;
    }

    /**
     * Obtains a list of all instant nodes of this project node, sorted by the version index of their edges.
     * @return The list of instant nodes sorted by version.
     */
    public List<? extends InstantNode> getAllInstantsSorted(){
    	// Instants come back in ascending order of the "versionIndex" property on their edges.
    	// Every other method that depends on order relies on this.
    	return traverse(g -> g.V(getElement())
				.outE("hasInstant")
				.order().by("versionIndex", Order.asc)
				.inV()).toList(InstantNode.class);
    }

    /**
     * @return The list of versions of the current project node;
     */
    public List<Version> getProjectNodeVersions(){
        return this.getAllInstantsSorted().stream().map(InstantNode::getVersion).toList();
    }

    /**
     * @return The latest InstantNode that was tracked by this ProjectNode.
     */
    public Optional<? extends InstantNode> getLatestInstant(){
        // Once cached, the latest instant is not looked up again. Instants added later through
        // other paths are not seen here.
        if(this.instant == null){
            // Keeping the last element picks the instant with the highest versionIndex. With no
            // instants, the result is empty.
            this.instant = this.getAllInstantsSorted().stream()
                .reduce((first, second) -> second)
                .orElse(null);
        }
        return Optional.ofNullable(this.instant);
    }

    /**
     * Accesses a property on the latest tracked instance of this component. If the property does not exists in that version,
     * return the defaultValue input.
     * @param <R> The type of the property value.
     * @param name The name of the property
     * @param defaultValue The default value of the property.
     * @return The obtained property or the default value.
     */
    public <R> R latestValue(final String name, final R defaultValue){
        return this.getLatestInstant().map(i -> i.<R>getProperty(name, defaultValue)).orElse(defaultValue);
    }

    /**
     * Accessses the property value of a given version. If the property does not exists in that version or if the version
     * does not exists, returns the default value.
     * @param <R> The type of the property value.
     * @param property The name of the property to access. 
     * @param version The version of the tracked project to filter.
     * @param defaultValue The default value of the property.
     * @return The obtained property.
     */
    public <R> R value(final String property, final Version version, final R defaultValue){
        // Matches on the edge's "versionId" rather than Version equality. A missing instant and a
        // missing property both yield defaultValue.
        return Optional.ofNullable(this.traverse(g -> g.V(getElement())
            .outE("hasInstant").has("versionId", version.getVersionId()).inV())
            .nextOrDefault(InstantNode.class, null))
            .map(i -> i.<R>getProperty(property, defaultValue))
            .orElse(defaultValue);
    }

    /**
     * Returns an instant of an entity given its version,
     * or an empty optional if the entity does not exist in the given version.
     *
     * @param version It is used to select the correct instant to be returned.
     * @return The instant of the version of the entity.
     */
    public Optional<? extends InstantNode> getInstant(final Version version) {
        // A linear scan over all instants. If several match, the earliest in version order wins.
        return this.getAllInstantsSorted().stream()
            .filter(i -> i.getVersion().equals(version))
            .findFirst();
    }
}
