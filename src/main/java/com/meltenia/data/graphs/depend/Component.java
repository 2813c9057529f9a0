/*
 * Abstract frame for any dependency-graph component, holding name, simple name and two file paths
 * as vertex properties and declaring the dependency, smell and parent queries each subclass
 * answers with its own edge labels. Identity in equals and hashCode rests on name plus real file
 * path, not on the graph id, so frames of two vertices with the same pair compare equal. New
 * components get name and real path through a ComponentInitializer, and callers dispatch on the
 * concrete kind through accept and a ComponentVisitor.
 */
package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;

@GraphElement
public abstract class Component extends MelteniaVertex {

    @Property(PROPERTY.NAME)
    public abstract String getName();
    @Property(PROPERTY.SIMPLENAME)
    public abstract void setSimpleName(String simpleName);
    @Property(PROPERTY.SIMPLENAME)
    public abstract String getSimpleName();
    @Property(PROPERTY.NAME)
    public abstract void setName(String name);
    @Property(PROPERTY.RELATIVE_FILE_PATH)
    public abstract String getRelativeFilePath();
    @Property(PROPERTY.RELATIVE_FILE_PATH)
    public abstract void setRelativeFilePath(String relativeFilePath);
    @Property(PROPERTY.REAL_FILE_PATH)
    public abstract String getRealFilePath();
    @Property(PROPERTY.REAL_FILE_PATH)
    public abstract void setRealFilePath(String realFilePath);

    public abstract <E extends Component> DependencyEdge addDependency(E ent);


    /**
     * Unlike the subclass edge queries, these two match an edge of any label between the two
     * vertices; the first edge found is returned, or empty when there is none.
     */
    public <E extends Component> Optional<DependencyEdge> findOutgoingDependencyEdgeTo(E dependedUpon) {
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .outE()
                .where(__.inV().is(dependedUpon.getElement())))
                .nextOrDefault(DependencyEdge.class,null));
    }
    public <E extends Component> Optional<DependencyEdge> findIncomingDependencyEdgeFrom(E dependant) {
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .inE()
                .where(__.outV().is(dependant.getElement())))
                .nextOrDefault(DependencyEdge.class,null));
    }

    public abstract Set<? extends ArchitecturalSmell> getConnectedSmells();
    public abstract Set<? extends Component> getOutgoingDependencies();
    public abstract Set<? extends Component> getIncomingDependencies();
    public abstract Set<? extends DependencyEdge> getOutgoingDependencyEdges();
    public abstract Set<? extends DependencyEdge> getIncomingDependencyEdges();
    public abstract Optional<? extends Component> getParent();
    public abstract ConstructType getConstructType();
    /**
     * Stores the constant's name, which Container.getConstructType reads back with valueOf.
     */
    public void setType(ConstructType t) {
        setProperty(PROPERTY.CONSTRUCT_TYPE, t.toString());
    }
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;

        if (o == null) return false;

        if(!(o instanceof Component)) return false;

        Component other = (Component) o;

        // Both name and real path must be set on each side, as the initializer does; a null
        // otherPath throws NullPointerException on the equals call below.
        final String otherPath = other.getRealFilePath();

        final String otherName = other.getName();

        return((otherPath.equals(getRealFilePath())) && (otherName.equals(getName())));
    }
    @Override
    public int hashCode() {

        // Uses only name and real path, the same two values equals compares, so equal components
        // hash alike.
        return getName().hashCode() + getRealFilePath().hashCode();
    }


    /**
     * Property keys shared by the getter and setter annotations above and by setType.
     */
    public static class PROPERTY {
        public static final String NAME = "name";
        public static final String SIMPLENAME = "simpleName";
        public static final String CONSTRUCT_TYPE = "constructType";
        public static final String RELATIVE_FILE_PATH = "filePathRelative";
        public static final String REAL_FILE_PATH = "filePathReal";
        public static final String SOURCE_LOCATION = "sourceLocation";

    }

    public abstract <T> T accept(ComponentVisitor<T> visitor);

    @Override
    public String toString() {
        // Produces text such as "42|container|name|path" from id, vertex label, name and real
        // path.
        return String.join("|",getId().toString(),getLabel(),getName(),getRealFilePath());

    }

    /**
     * Ferma ClassInitializer that writes the name and real path given at construction onto the new
     * frame in initalize; subclasses only supply the frame class.
     */
    protected static abstract class ComponentInitializer<E extends Component> implements ClassInitializer<E> {
        private String name;
        private String filePathReal;


        public ComponentInitializer(String name, String filePathReal) {
            this.name = name;
            this.filePathReal = filePathReal;
        }



        @Override
        public void initalize(E e) {
            e.setName(name);
            e.setRealFilePath(filePathReal);
        }
    }
}
