package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;

/**
 Class for modeling Layer Cycle Dependency modularization.
 */
@GraphElement
public abstract class LCDSmell extends ArchitecturalSmell {

   /**
    * Creates a Layer Dependency smell from the Components in the Top Layer and the
    * further layers given as dependency edges
    *
    * @param graph The graph which this smell belongs to
    * @param shape The shape of the dependency
    * @param topLayer The {@link Component} which generate the smell
    * @param existingLayers The further layers, added after the top layer
    */
   public static LCDSmell newInstance(DependencyGraph graph,
                                      CDSmell.Shape shape,
                                      Set<Component> topLayer,
                                      List<Set<? extends DependencyEdge>> existingLayers){
      // The initializer inserts the top layer at index 0 of existingLayers. The list must
      // therefore be mutable; a List.of list throws UnsupportedOperationException.
      return graph.addSmell(new Initializer(shape, topLayer, existingLayers));
   }

   public static LCDSmell newInstance(DependencyGraph graph,
                                      CDSmell.Shape shape,
                                      Set<Component> topLayer){
      // A fresh ArrayList, because initialization inserts into it.
      return newInstance(graph, shape, topLayer, new ArrayList<>());
   }

   /**
    * Provides the {@link Component} which affects from the Layer Dependency
    *
    * @return The top layer which only affect the Layer Dependency
    */
   public Set<? extends Component> getTopLayer() {
      return getLayer(0);
   }

   /**
    * Provides if LCD is multi-layer or not
    *
    * @return {@literal true} if the LCD smell is multi layered{@literal false} if the LCD smell is single layered
    */
   public boolean isMultiLayer() {
      // Counts distinct depth values on the layer edges. More than one means multi-layer; with no
      // layer edges the count is 0 and the result is false.
      return getRawTraversal().V(this.getElement())
                              .outE(LCDEdges.LABEL.LAYER)
                              .values(LCDEdges.PROPERTY.LAYER_DEPTH)
                              .dedup()
                              .count()
                              .tryNext()
                              .orElse(0L) > 1 ;
   }

   /**
    * Extracts the {@link DependencyEdge}s between the components involved in the smell.
    */
   @Override
   public List<? extends DependencyEdge> getSmellDependencyEdges() {
      // Keeps only edges with both endpoints among the affected components. bothE reaches each
      // such edge from both of its ends, so dedup removes the second copy.
      final var vertices = getAffectedComponents().stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());

      return getGraph().traverse(t ->
                              t.V(vertices).bothE()
                                      .where(__.inV().is(P.within(vertices)))
                                      .where(__.outV().is(P.within(vertices)))
                                      .hasLabel("dependsOn", "containerIsAfferentOf").dedup()
                      )
                      .toList(DependencyEdge.class);
   }

   public Set<? extends Component> getAffectedComponentsAllLayers() {
      // getLayers already contains depth 0 when it has components. The top layer is added again
      // and the set removes the overlap.
      return Stream.concat(getLayers().stream().flatMap(Collection::stream), getTopLayer().stream()).collect(Collectors.toSet());
   }

   @Property("Shape")
   public abstract void setShape(CDSmell.Shape shape);

   @Property("Shape")
   public abstract CDSmell.Shape getShape();

   /**
    * Add a new layer to the CD smell. The layer depth is consider an increment to the current
    * maximum layers for the cycle. Each component from {@code otherLayers} will be attached as
    * a Cycle Layer of the cycle
    *
    * @param otherLayers layers to add to the smell
    */
   public void addLayers(List<? extends Iterable<? extends DependencyEdge>> otherLayers) {
      // New layers continue from the stored count. For example, with a count of 2 and three new
      // layers, the depths used are 2, 3 and 4, and the count becomes 5.
      final var startingLayer = layersCount();
      final var size = otherLayers.size();
      for (int i = 0; i < size; i++) {
         final var layer = otherLayers.get(i);
         final var depth = startingLayer + i;
         for (final var e : layer) {
            // Both endpoints of every edge go into the layer. A component already attached at any
            // earlier depth keeps that depth.
            addToLayer(depth, e.getDependant());
            addToLayer(depth, e.getDependedUpon());
         }
      }
      // The count grows by the number of batches even when a batch adds no new component.
      setLayersCount(startingLayer + otherLayers.size());
   }

   @Property(value = "LayersCount", operation = Property.Operation.GET)
   public abstract int layersCount();

   @Property(value = "LayersCount", operation = Property.Operation.SET)
   public abstract void setLayersCount(int count);

   @Override
   public <T> T accept(ArchitecturalSmellVisitor<T> visitor) {
      return visitor.visit(this);
   }

   /**
    * Add a new {@link Component} as part of the layer depth. If the smell already contains it, nothing changes
    *
    * @param depth in the layers
    * @param c {@link Component} to add
    */
   public void addToLayer(int depth, Component c) {
      // The check covers layer edges of every depth, not only this one. A component therefore
      // belongs to at most one layer: the first depth it was added at.
      final var isInLayer = getRawTraversal().V(getElement()).outE(LCDEdges.LABEL.LAYER).where(__.inV().is(c.getElement())).hasNext();
      if (!isInLayer) {
         addFramedEdge(LCDEdges.LABEL.LAYER, c, LCDEdges.class).setLayerDepth(depth);
      }
   }

   /**
    * Provide the {@link Component} for a given depth
    *
    * @param depth in the layers
    * @return set of components in the depth
    */
   public Set<? extends Component> getLayer(int depth) {
      // A depth with no layer edges yields an empty set.
      return traverse(t ->
              t.outE(LCDEdges.LABEL.LAYER)
                      .has(LCDEdges.PROPERTY.LAYER_DEPTH, depth)
                      .inV())
              .toSet(Component.class);
   }

   /**
    * Provides all depths and the {@link Component} which belongs to them.
    *
    * @return List which each index corresponds to a layer depth and the value the {@link Component} which belongs to the layer
    */
   public List<Set<? extends Component>> getLayers() {
      // Only depth values that occur on some layer edge appear, in ascending order.
      return getRawTraversal().V(getElement())
              .outE(LCDEdges.LABEL.LAYER)
              .<Integer>values(LCDEdges.PROPERTY.LAYER_DEPTH).toSet().stream()
              .sorted().map(this::getLayer).collect(Collectors.toList());
   }

   @Override
   public String toString() {
      return "Smell(id=%d, type=%s, affects=%s, layers=%d)".formatted(getId(), getType(),
              getAffectedType(), layersCount());
   }

   /**
    * Helper for creating new Layer Dependency via {@link DependencyGraph#addSmell(ArchSmellInitializer)}
    */
   public static final class Initializer extends ArchitecturalSmell.ArchSmellInitializer<LCDSmell> {

      private CDSmell.Shape shape;
      private List<Set<? extends DependencyEdge>> layers;

      /**
       * Constructor, creates an initializer for a Layer Dependency smell, where the contract of this class
       * is to receive the top layer of the smell (which affects only), the remaining layers
       * are stored separately and then added to the smell
       *
       * @param shape The shape of the dependency
       * @param topLayer The {@link Component} which affects from the smell
       * @param layers The remaining layers
       */
      public Initializer(CDSmell.Shape shape, Set<Component> topLayer, List<Set<? extends DependencyEdge>> layers) {
         // The top layer becomes the affected components. getSmellDependencyEdges depends on that.
         super("layeredCycle", topLayer);
         this.shape = shape;
         this.layers = layers;
      }

      @Override
      public void initalize(LCDSmell smell) {
         super.initalize(smell);

         // Must run after super.initalize, because the affected components it reads are set there.
         // The edges among the top layer become depth 0 ahead of the given layers.
         layers.add(0, new HashSet<>(smell.getSmellDependencyEdges()));
         // Starts the count at 0 so that addLayers numbers the first batch as depth 0.
         smell.setLayersCount(0);
         smell.addLayers(layers);
         smell.setShape(shape);
      }

      public Class<LCDSmell> getInitializationType() {
         return LCDSmell.class;
      }
   }

}
