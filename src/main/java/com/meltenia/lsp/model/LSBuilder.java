package com.meltenia.lsp.model;

import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.api.LanguageServerWrapper;

import java.nio.file.Path;
import java.util.List;

/**
 * Describes a language server: its name, the programming languages it supports and the command that
 * runs it on stdio.
 */
public class LSBuilder {

    private final String name;
    private final List<String> languagesSupported;
    private final List<String> command;

    /**
     * @param languagesSupported The names of the supported {@code ProgrammingLanguage}s, e.g. "PYTHON"
     * @param command            The executable and its arguments
     */
    public LSBuilder(String name, List<String> languagesSupported, List<String> command) {
        this.name = name;
        this.languagesSupported = languagesSupported;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public List<String> getLanguagesSupported() {
        return languagesSupported;
    }

    /**
     * Creates a wrapper that runs this server in the specified directory. The server is not started.
     */
    public ILanguageServerWrapper build(String sourcesDir) {
        return new LanguageServerWrapper(command, Path.of(sourcesDir));
    }
}
