/*
 * Links each language to the extension provider used to find its sources, and looks languages up
 * by name or extension.
 */
package com.meltenia.data.project;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

public enum ProgrammingLanguage {
    JAVA(ISourceCodeFileExtensionsProvider.JAVA),
    CPP(ISourceCodeFileExtensionsProvider.CPP),
    C(ISourceCodeFileExtensionsProvider.C),
    /**
     * ASML reuses the C++ extensions, so fromFileExtension always returns CPP first and never
     * ASML.
     */
    ASML(ISourceCodeFileExtensionsProvider.CPP),
    CSHARP(() -> Set.of("cs")),
    PYTHON(() -> Set.of("py"));

    private final ISourceCodeFileExtensionsProvider sourceFileExtensions;

    ProgrammingLanguage(ISourceCodeFileExtensionsProvider sourceCodeFileExtensions) {
        this.sourceFileExtensions = sourceCodeFileExtensions;
    }

    public ISourceCodeFileExtensionsProvider getSourceFileExtensionsProvider() {
        return sourceFileExtensions;
    }

    public static ProgrammingLanguage fromString(String string, ProgrammingLanguage defaultValue) {
        for (ProgrammingLanguage value : values()) {
            // Matches the enum constant name ignoring case, so "cpp" gives CPP; a null or unknown
            // string falls through to the default.
            if (value.toString().equalsIgnoreCase(string))
                return value;
        }

        return defaultValue;
    }

    public static ProgrammingLanguage fromString(String string) {
        return fromString(string, null);
    }

    public static Optional<ProgrammingLanguage> fromFileExtension(String extension) {
        // Returns the first match in declaration order, so "h" gives CPP rather than C; the
        // extension must have no dot and match in case.
        return Arrays.stream(values()).filter(l -> l.getSourceFileExtensionsProvider().getSourceCodeFileExtensions().contains(extension)).findFirst();
    }
}
