package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.FramedGraph;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;
import com.syncleus.ferma.annotations.Property;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@GraphElement
public abstract class DependencyEdge extends MelteniaEdge {
    private static final Logger logger = LogManager.getLogger();


    @InVertex
    public abstract Component getDependedUpon();
    @OutVertex
    public abstract Component getDependant();

    @Property(PROPERTY.WEIGHT)
    public abstract int getWeight();
    @Property(PROPERTY.WEIGHT)
    public abstract void setWeight(int weight);

    public List<DependencyLocation> getLocationList() {
        // Returns an empty list when no locations are stored.
        return tryGetEncodedProperty(PROPERTY.LOCATIONLIST,DependencyLocation::fromEncodedString).orElseGet(List::of);
    }

    public void setLocationList(List<DependencyLocation> locationList) {
        // A null or empty list leaves both the location property and the weight untouched.
        // Otherwise the weight becomes the location count, so 3 locations give weight 3.
        if(locationList!=null && locationList.size() > 0) {
            setProperty(PROPERTY.LOCATIONLIST, encodeList(locationList, DependencyLocation::encodeToString));
            setWeight(locationList.size());
        }
    }

    public void incrementWeight() {
        setWeight(getWeight()+1);
    }

    @Property(value = PROPERTY.INFERRED, operation = Property.Operation.SET)
    public abstract void setInferred(boolean isInferred);

    public boolean isInferred() {
        // An absent property reads as false.
        return this.<Boolean>tryGetProperty(PROPERTY.INFERRED).orElse(Boolean.FALSE);
    }

    /**
     * Appends the ID of the given edge to the list of edges this inferred edge was derived from.
     * Nothing is added if the given edge is this edge itself.
     * @param e the source edge
     */
    public void addInferSources(DependencyEdge e){
        // Compares the underlying elements by identity to tell whether the given edge is this same
        // edge.
        if(e.getElement() == getElement())
            return;
        addToEncodedProperty(PROPERTY.INFERSOURCELIST,e.getId().toString());
    }

    public List<? extends DependencyEdge> getInferSources() {
        return getInferSources(getGraph());
    }
    public <T extends FramedGraph> List<? extends DependencyEdge> getInferSources(T graph){
        // The ids were appended as decimal strings by addInferSources and are parsed back as
        // longs.
        var ids = tryGetEncodedProperty(PROPERTY.INFERSOURCELIST,Long::parseLong);
        if(ids.isPresent()){
            return graph.traverse(t -> t.E(ids.get())).toList(DependencyEdge.class);
        }
        return List.of();
    }

    public boolean isDependencyAmongContainers() {
        // The literal matches LABEL.CONTAINERISAFFERENT.
        return getLabel().equals("containerIsAfferentOf");
    }

    public boolean isDependencyAmongUnits() {
        // The literal matches LABEL.DEPENDSON.
        return getLabel().equals("dependsOn");
    }



    @Override
    public String toString() {
        // The output reads like "A--7--dependsOn-->B".
        return String.format("%s--%s--%s-->%s",getDependant().getSimpleName(),getId(),getLabel(),getDependedUpon().getSimpleName());
    }

    public static final class PROPERTY {
        public static final String WEIGHT = "Weight";

        /**
         * Property used to store the encoded list of locations at which the dependencies
         * that make up this aggregated edge are found at.
         */
        public static final String LOCATIONLIST = "LocationList";

        /**
         * the encoded list of IDs of the edges this edge was inferred from
         */
        public static final String INFERSOURCELIST = "InferSourceList";

        /**
         * Property that indicates if the edge was inferred rather than found by the static analysis
         */
        public static final String INFERRED = "Inferred";

    }
    public static final class LABEL {

        public static final String DEPENDSON = "dependsOn";

        public static final String CONTAINERISAFFERENT = "containerIsAfferentOf";

        public static final String UNITISAFFERENT = "unitIsAfferentOf";

        public static final String INVOCATION = "invokes";

        /**
         * INVOCATION is not included in this list.
         */
        public static String[] all(){
            return new String[]{DEPENDSON,CONTAINERISAFFERENT,UNITISAFFERENT};
        }
    }

}
