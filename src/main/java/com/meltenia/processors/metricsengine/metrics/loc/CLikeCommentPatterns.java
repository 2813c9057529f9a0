/*
 * Supplies fixed regular expressions for C-style comments. The single-line pattern is compiled
 * with MULTILINE, so its anchors match at every line break. Three more patterns match the opening,
 * continuation and closing lines of a block comment. All fields are static, so every instance
 * shares the same compiled objects.
 */
package com.meltenia.processors.metricsengine.metrics.loc;

import java.util.regex.Pattern;

public final class CLikeCommentPatterns implements CommentPatterns {

    private static final Pattern singleLineComment = Pattern.compile(
      "^\\s*(/\\*.*\\*/\\s*)|(//.*)$",
      Pattern.MULTILINE
    );
    private static final Pattern multiLineCommentStart = Pattern.compile("^\\s*/\\*.*$");
    private static final Pattern multiLineCommentMiddle = Pattern.compile("^\\s*\\*[^/]*.*$");
    private static final Pattern multiLineCommentEnd = Pattern.compile("^.*\\*/");

    @Override
    public Pattern singleLineCommentPattern() {
        return singleLineComment;
    }

    @Override
    public Pattern multiLineCommentPatternStart() {
        return multiLineCommentStart;
    }

    @Override
    public Pattern multiLineCommentPatternMiddle() {
        return multiLineCommentMiddle;
    }

    @Override
    public Pattern multiLineCommentPatternEnd() {
        return multiLineCommentEnd;
    }

}
