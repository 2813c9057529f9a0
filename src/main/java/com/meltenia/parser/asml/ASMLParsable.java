package com.meltenia.parser.asml;

import com.meltenia.parser.cpp.CCppParsableFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;

public class ASMLParsable extends CCppParsableFile {


    public ASMLParsable(String file, String... includeResolutionPaths) {
        super(file, includeResolutionPaths);
    }

    public ASMLParsable(String file, boolean replaceAngleBrackets, String... includeResolutionPaths) {
        super(file, replaceAngleBrackets, includeResolutionPaths);
    }

    public ASMLParsable(Path file, String... includeResolutionPaths) {
        super(file, includeResolutionPaths);
    }

    public ASMLParsable(Path file, boolean replaceAngleBrackets, String... includeResolutionPaths) {
        super(file, replaceAngleBrackets, includeResolutionPaths);
    }

    /**
     * ASML C source code refers to the names of external functions in the same component without mentioning the component name.
     * That's why, their actual name must be extracted.
     */
    @Override
    protected void putExternalFunctionDeclarator(IASTDeclarator declarator) {
        // stores the external function both for the actual name,
        // and the component-related name (e.g., `<componentName>_<functionName>` vs `<functionName>`)
        // this is because sometimes the program uses <componentName>_rq_<functionName>, and sometimes `functionName`
        String functionName = declarator.getName().toString();
        // The text before the first underscore: "abc_rq_f" gives "abc". A name without underscores
        // gives the whole name, which then fails the length check below.
        Optional<String> functionPrefix = Arrays.stream(functionName.split("_")).findFirst();

        if (functionPrefix.isPresent() && !functionName.isEmpty()) {
            Path declContainingFile = Paths.get(declarator.getContainingFilename());

            // the containing filename's name is defining the component name
            if (declContainingFile.getFileName().toString().startsWith(functionPrefix.get())
                    && functionName.length() > functionPrefix.get().length() + 1) {
                functionName = functionName.substring(functionPrefix.get().length() + 1);
                // putIfAbsent keeps the first declarator registered under the short key. Later
                // ones with the same short key are stored only under their full name.
                super.getExternalFunctionDeclarations().putIfAbsent(functionName, declarator);
            }
        }

        // The full name is always registered as well, whether or not a short key was added.
        super.putExternalFunctionDeclarator(declarator);
    }

    @Override
    public IASTDeclarator getExternalFunctionDeclarator(String functionName) {
        // "abc_rq_f" splits into ["abc", "f"]. Only the first two parts are used when "_rq_"
        // occurs more than once.
        String[] split = functionName.split("_rq_");

        if (split.length > 1) {
            String componentName = split[0];
            String actualFunctionName = split[1];
            IASTDeclarator functionDeclarator = super.getExternalFunctionDeclarator(actualFunctionName);

            if (functionDeclarator != null) {
                String declaredFunctionName = functionDeclarator.getName().toString();

                // The short-key match is accepted only if the declared name carries the same
                // component prefix. Otherwise the lookup falls back to the full name.
                if (declaredFunctionName.startsWith(componentName)) {
                    return functionDeclarator;
                }
            }
        }

        return super.getExternalFunctionDeclarator(functionName);
    }
}
