/*
 * Adds Spring bean information to a dependency graph: each bean whose id names a graph unit is
 * tagged with that id and linked to the unit, then each child bean's unit is marked as extending
 * its parent bean's unit. The graph pass needs a parser whose model has finished building. The
 * three-argument process fills the beans map from the project, runs the graph pass, then detaches
 * the units and replaces the map so the next run starts empty.
 */
package com.meltenia.parser.java.springbeans;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.java.JavaSourceCodeParser;

import java.nio.file.Path;
import java.util.List;

public class SpringBeanDependencyInjectionProcessor implements IGraphPostProcessor {
    private BeansMap beansMap = new BeansMap(List.of());
    private JavaSourceCodeParser parser;

    public SpringBeanDependencyInjectionProcessor(BeansMap beansMap, JavaSourceCodeParser javaSourceCodeParser) {
        this.beansMap = beansMap;
        this.parser = javaSourceCodeParser;
    }

    public SpringBeanDependencyInjectionProcessor() {
    }

    @Override
    public void process(DependencyGraph graph) {
        // Fails before touching the graph when no parser is set or its model is not finished.
        if (parser == null || !parser.getModel().isBuildModelFinished()) {
            throw new IllegalStateException("Cannot mine Spring bean dependencies without a source code model.");
        }
        // This pass must run before the next one, since the parent link reads getUnit on the
        // parent bean and only this pass sets it.
        beansMap.forEach((id, bean) -> graph.findUnitByName(id).ifPresent(u -> {
            u.setProperty("SPRING_BEAN_ID", id);
            bean.setUnit(u);
        }));
        beansMap.forEach((id, bean) -> {
            // A missing parent id, an unknown parent bean, or either bean lacking a unit skips the
            // link without error.
            bean.getParent().map(beansMap::get).flatMap(Bean::getUnit).ifPresent(parentUnit ->
                    bean.getUnit().ifPresent(childUnit -> childUnit.addExtendedUnit(parentUnit)));
        });
    }

    @Override
    public void process(Project project, Version version, DependencyGraph graph) {
        buildBeansMap(project);
        process(graph);
        // Drop the references to the graph units
        beansMap.forEach((id, bean) -> bean.setUnit(null));
        beansMap = new BeansMap(List.of());
    }

    public void buildBeansMap(Project project) {
        // putAll lets a later file's bean replace an earlier one with the same id.
        findAllBeansFiles(project).stream().map(BeansMap::fromXMLFile).forEach(beansMap::putAll);
    }

    private List<Path> findAllBeansFiles(Project project) {
        // TODO: Scan for files
        return List.of();
    }

    public BeansMap getBeansMap() {
        return beansMap;
    }

    public void setBeansMap(BeansMap beansMap) {
        this.beansMap = beansMap;
    }

    public JavaSourceCodeParser getParser() {
        return parser;
    }

    public void setParser(JavaSourceCodeParser parser) {
        this.parser = parser;
    }
}
