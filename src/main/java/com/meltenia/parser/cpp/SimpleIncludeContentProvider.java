/*
 * Serves included files to CDT's scanner straight from the file system. A path-based request
 * returns null when getInclusionExists reports that the file is missing. Otherwise the content
 * comes from the external file location. A request by index file location is answered with
 * FileContent.create on that location.
 */
package com.meltenia.parser.cpp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.internal.core.parser.IMacroDictionary;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContentProvider;

class SimpleIncludeContentProvider extends InternalFileContentProvider {

    private static final Logger logger = LogManager.getLogger();

    @Override
    public InternalFileContent getContentForInclusion(String path,
                                                      IMacroDictionary macroDictionary) {
        if (!getInclusionExists(path)) {
            // Null tells the scanner the inclusion has no content available.
            return null;
        }

        return (InternalFileContent) FileContent.createForExternalFileLocation(path);
    }

    @Override
    public org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent getContentForInclusion(IIndexFileLocation ifl, String astPath) {
        return (InternalFileContent) FileContent.create(ifl);
    }

}
