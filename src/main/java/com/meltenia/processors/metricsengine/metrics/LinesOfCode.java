/*
 * Counts non-blank, non-comment lines for each top-level unit, reading the unit's file and keeping
 * only the unit's own line range. Container totals are built from their units' counts.
 * processInternal fills units first and containers after, so a container sum reuses the values
 * already stored. Comment recognition uses patterns picked by file extension, which are swapped in
 * whenever the extension changes.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.SourceLocation;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.processors.metricsengine.metrics.loc.CLikeCommentPatterns;
import com.meltenia.processors.metricsengine.metrics.loc.CommentPatterns;
import com.meltenia.processors.metricsengine.metrics.loc.CustomCommentPatterns;
import com.meltenia.utils.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = LinesOfCode.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Number of lines of code")
public class LinesOfCode extends AbstractComponentMetric<Long> {
    private static final Logger logger = LogManager.getLogger(LinesOfCode.class);
    public static final String NAME = "LinesOfCode";

    /**
     * Comment patterns used by countLinesOfCode; the first visited unit always replaces them,
     * because fileExtension starts null.
     */
    private CommentPatterns commentPatterns;
    /**
     * Extension whose patterns are currently loaded, used to skip reloading them for files of the
     * same kind.
     */
    private String fileExtension;

    public LinesOfCode(CommentPatterns commentPatterns) {
        super(NAME, 0l, false);
        this.commentPatterns = commentPatterns;
    }

    public LinesOfCode() {
        this(new CLikeCommentPatterns());
    }



    @Override
    protected void processInternal(DependencyGraph graph) {
        // The whole pass is skipped when isComputed reports this graph as done; a debug message is
        // logged instead.
        if (!isComputed(graph)) {

            for (Unit unit : graph.getAllUnits()) {
                // Components that already hold a value keep it; only missing ones are counted.
                if (unit.getProperty(getAlgorithmName()) == null) {
                    unit.setProperty(this.getAlgorithmName(), visit(unit));
                }
            }
            // Containers come after units, so their sums find the unit counts already stored.
            for (Container container : graph.getAllContainers()) {
                if (container.getProperty(getAlgorithmName()) == null) {
                    container.setProperty(getAlgorithmName(), visit(container));
                }
            }
        } else {
            logger.debug("Metric '{}' was already computed for this graph. Skipping.", this.name);
        }
    }

    @Override
    public Long visit(Container container) {
        long loc = 0;
        for (Component element : container.getContainedElements()) {
            if (element instanceof Unit) {
                Long unitLoc = element.getProperty(this.getAlgorithmName());
                // A unit without a stored count is counted on the spot, so the sum holds even when
                // called directly.
                if (unitLoc == null) {
                    unitLoc = visit((Unit) element);
                }
                loc += unitLoc;
            }
        }
        return loc;
    }

    @Override
    public Long visit(Unit unit) {
        // Nested units count 0, so only top-level units add to a container total.
        if (unit.isNested()) {
            return defaultValue;
        }

        List<String> sourceCode = List.of();
        try {
            Path filePath = Paths.get(unit.getRealFilePath());
            // The patterns are chosen before reading, so they follow the file's extension even if
            // the read then fails.
            setCommentPattern(filePath);

            sourceCode = IOUtils.tryReadLines(filePath, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
            SourceLocation sourceLocation = unit.getSourceLocation();

            if (sourceLocation.lines() > 0) {
                sourceCode = sourceCode.stream()
                        .skip(sourceLocation.line())
                        .limit(sourceLocation.lines())
                        .toList();
            }
        } catch (IOException e) {
            // A read failure is only logged; the count then runs on the empty list and gives 0.
            logger.error("An error occurred while trying to read path {} for unit {} : {}", unit.getRealFilePath(), unit.getName(), e.getMessage());
        }

        return countLinesOfCode(sourceCode);
    }

    private void setCommentPattern(Path filePath) {
        String extension = IOUtils.getFileExtension(filePath);
        // Patterns are reloaded only when the extension differs from the cached one, or when none
        // are loaded.
        if (fileExtension == null || !fileExtension.equals(extension) || commentPatterns == null) {
            commentPatterns = CustomCommentPatterns.fromResourcesAndFileExtension(extension);
            fileExtension = extension;
        }
    }

    /**
     * Starts from the total line count and subtracts each empty or comment line. For example, 10
     * lines with 2 empty and 3 comment lines give 5. A line of spaces or tabs counts as empty.
     */
    public long countLinesOfCode(List<String> lines) {
        long linesOfCode = lines.size();
        boolean isMultiline = false;

        Pattern singleLineComment = commentPatterns.singleLineCommentPattern();
        Pattern multiLineCommentStart = commentPatterns.multiLineCommentPatternStart();
        Pattern multiLineCommentMiddle = commentPatterns.multiLineCommentPatternMiddle();
        Pattern multiLineCommentEnd = commentPatterns.multiLineCommentPatternEnd();

        for (String line : lines) {
            // A single-line comment match counts only outside a block comment. Blank lines always
            // count, whatever the block state.
            boolean isCommentLineOfCode = line.isBlank() || (!isMultiline && singleLineComment.matcher(line).find());

            if (!isCommentLineOfCode) {
                // A start match opens a block only when none is open, so a second start inside a
                // block changes nothing.
                if (multiLineCommentStart.matcher(line).find() && !isMultiline) {
                    isCommentLineOfCode = true;
                    isMultiline = true;
                }
                // Inside a block, a line counts as comment only if it matches the middle pattern;
                // other lines inside the block stay code.
                if (isMultiline && multiLineCommentMiddle.matcher(line).find()) {
                    isCommentLineOfCode = true;
                }
                Matcher endLineMatcher = multiLineCommentEnd.matcher(line);
                if (endLineMatcher.find()) {
                    // A line that holds the end marker is comment only when the match reaches the
                    // end of the line; otherwise code follows it and the line counts. Either way
                    // the block closes here.
                    isCommentLineOfCode = endLineMatcher.end() >= line.length();
                    isMultiline = false;
                }
            }

            if (isCommentLineOfCode) {
                linesOfCode--;
            }
        }

        return Math.max(0, linesOfCode);
    }

}
