package com.meltenia.data.conf;

import com.meltenia.data.project.ProgrammingLanguage;

/**
 * Configuration of the parser (language independent and language dependent).
 */
public class ParserConfiguration  {

    /**
     * The programming language to be used by the parser
     */
    private ProgrammingLanguage programmingLanguage = ProgrammingLanguage.JAVA;
    /**
     * Whether to parse functions or procedures. Disabled by default.
     */
    private Boolean parseFunctions = false;
    /**
     * Whether to parse nested units, to obtain a more fine-grained model of the entities included in a project.
     */
    private boolean parseNestedUnits = false;
    /**
     * Whether to follow the folder shortcuts (file tree links) when scanning source files.
     */

    private Boolean followFileTreeLinks = false;

    /**
     * YAML file that contains the info on how to scan files
     */
    private String sourcePathScannerYAML = null;
    /**
     * YAML file that contains the info on how to scan auxiliary files
     */
    private String auxiliaryPathsYAML = null;
    /**
     * File that describes the components out of scope
     */
    private String componentsOutOfScopeFileDescriptor = "";
    /**
     * Whether components out of scope are allowed
     */
    private boolean allowComponentsOutOfScope = false;

    /**
     * The path to the file describing the Language Server configurations.
     */
    private String langServersDescriptor = "";


    /**
     * Whether to replace #include &lt;path&gt; with #include "path" in c/c++ source files.
     */
    private boolean replaceAngleBracketsIncludeDirectives = true;


    /**
     * Whether to parse dynamic bean references in Spring XML config files or not
     */
    private boolean parseDynamicBeanReferences = false;


    /**
     * Argument order differs from field order: allowComponentsOutOfScope comes before
     * parseNestedUnits, and both are booleans, so swapping them still compiles.
     * programmingLanguage, replaceAngleBracketsIncludeDirectives and parseDynamicBeanReferences
     * keep their defaults (JAVA, true, false).
     */
    public ParserConfiguration(Boolean parseFunctions, Boolean followFileTreeLinks,
                               String sourcePathScannerYAML, String auxiliaryPathsYAML,
                               String componentsOutOfScopeFileDescriptor,
                               String langServersDescriptor,
                               boolean allowComponentsOutOfScope, boolean parseNestedUnits) {
        this.parseFunctions = parseFunctions;
        this.followFileTreeLinks = followFileTreeLinks;
        this.sourcePathScannerYAML = sourcePathScannerYAML;
        this.auxiliaryPathsYAML = auxiliaryPathsYAML;
        this.componentsOutOfScopeFileDescriptor = componentsOutOfScopeFileDescriptor;
        this.allowComponentsOutOfScope = allowComponentsOutOfScope;
        this.parseNestedUnits = parseNestedUnits;
        this.langServersDescriptor = langServersDescriptor;
    }

    /**
     * Keeps every field default.
     */
    public ParserConfiguration() {
    }


    /**
     * parseFunctions and followFileTreeLinks are boxed and may be null; the other flags are
     * primitives and cannot be.
     */
    public Boolean getParseFunctions() {
        return this.parseFunctions;
    }


    public void setParseFunctions(Boolean parseFunctions) {
        this.parseFunctions = parseFunctions;
    }

    public Boolean getFollowFileTreeLinks() {
        return this.followFileTreeLinks;
    }

    public void setFollowFileTreeLinks(Boolean followFileTreeLinks) {
        this.followFileTreeLinks = followFileTreeLinks;
    }


    /**
     * An unset path is null for the two YAML files but an empty string for the descriptor files,
     * so each needs its own check.
     */
    public String getSourcePathScannerYAML() {
        return this.sourcePathScannerYAML;
    }

    public void setSourcePathScannerYAML(String sourcePathScannerYAML) {
        this.sourcePathScannerYAML = sourcePathScannerYAML;
    }


    public String getAuxiliaryPathsYAML() {
        return this.auxiliaryPathsYAML;
    }

    public void setAuxiliaryPathsYAML(String auxiliaryPathsYAML) {
        this.auxiliaryPathsYAML = auxiliaryPathsYAML;
    }


    public String getComponentsOutOfScopeFileDescriptor() {
        return this.componentsOutOfScopeFileDescriptor;
    }

    public void setComponentsOutOfScopeFileDescriptor(String componentsOutOfScopeFileDescriptor) {
        this.componentsOutOfScopeFileDescriptor = componentsOutOfScopeFileDescriptor;
    }



    public boolean isAllowComponentsOutOfScope() {
        return this.allowComponentsOutOfScope;
    }

    public void setAllowComponentsOutOfScope(boolean allowComponentsOutOfScope) {
        this.allowComponentsOutOfScope = allowComponentsOutOfScope;
    }

    public ProgrammingLanguage getProgrammingLanguage() {
        return this.programmingLanguage;
    }

    public void setProgrammingLanguage(ProgrammingLanguage programmingLanguage) {
        this.programmingLanguage = programmingLanguage;
    }

    /**
     * Boolean getters here use the get prefix. The property name is still parseNestedUnits.
     */
    public boolean getParseNestedUnits() {
        return parseNestedUnits;
    }

    public void setParseNestedUnits(boolean parseNestedUnits) {
        this.parseNestedUnits = parseNestedUnits;
    }

    public String getLangServersDescriptor() {
        return langServersDescriptor;
    }

    public void setLangServersDescriptor(String langServersDescriptor) {
        this.langServersDescriptor = langServersDescriptor;
    }

    public boolean getReplaceAngleBracketsIncludeDirectives() {
        return replaceAngleBracketsIncludeDirectives;
    }

    /**
     * The property is replaceAngleBracketsIncludeDirectives, after the method name; the short
     * parameter name does not change it.
     */
    public void setReplaceAngleBracketsIncludeDirectives(boolean replace) {
        this.replaceAngleBracketsIncludeDirectives = replace;

    }

    public boolean getParseDynamicBeanReferences() {
        return parseDynamicBeanReferences;
    }

    public void setParseDynamicBeanReferences(boolean parseDynamicBeanReferences) {
        this.parseDynamicBeanReferences = parseDynamicBeanReferences;
    }

}
