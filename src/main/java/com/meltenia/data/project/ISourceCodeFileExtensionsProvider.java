/*
 * Maps each language family to the file extensions of its sources, written without a leading dot.
 * JAVA and PYTHON are lambdas over the single abstract method, while CPP and C also split their
 * set into header and implementation extensions.
 */
package com.meltenia.data.project;

import java.util.HashSet;
import java.util.Set;

@FunctionalInterface
public interface ISourceCodeFileExtensionsProvider {
    abstract class CLikeFileExtensions implements ISourceCodeFileExtensionsProvider {
        static Set<String> CPP_HEADERS = Set.of("h", "hpp");
        static Set<String> CPP_FILES = Set.of("c", "cpp", "cc", "h", "hpp");
        static Set<String> C_HEADERS = Set.of("h");
        static Set<String> C_FILES = Set.of("c", "h");

        public abstract Set<String> getHeaderFilesExtensions();

        /**
         * Copies the source set before removing headers because Set.of sets are immutable and
         * removeAll on them throws; for CPP this gives {c, cpp, cc}, for C just {c}.
         */
        public Set<String> getImplementationFilesExtensions() {
            Set<String> sourceCodeFileExtensions = new HashSet<>(this.getSourceCodeFileExtensions());
            sourceCodeFileExtensions.removeAll(this.getHeaderFilesExtensions());
            return sourceCodeFileExtensions;
        }
    }

    ISourceCodeFileExtensionsProvider JAVA = () -> Set.of("java");

    ISourceCodeFileExtensionsProvider PYTHON = () -> Set.of("py");

    CLikeFileExtensions CPP = new CLikeFileExtensions() {
        @Override
        public Set<String> getHeaderFilesExtensions() {
            return CPP_HEADERS;
        }

        @Override
        public Set<String> getSourceCodeFileExtensions() {
            return CPP_FILES;
        }
    };

    CLikeFileExtensions C = new CLikeFileExtensions() {
        @Override
        public Set<String> getHeaderFilesExtensions() {
            return C_HEADERS;
        }

        @Override
        public Set<String> getSourceCodeFileExtensions() {
            return C_FILES;
        }
    };

    Set<String> getSourceCodeFileExtensions();
}
