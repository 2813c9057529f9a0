/*
 * Exposes four comment regexes: one single-line pattern and the start, middle and end of block
 * comments.
 */
package com.meltenia.processors.metricsengine.metrics.loc;

import java.util.regex.Pattern;

public interface CommentPatterns {

    Pattern singleLineCommentPattern();
    Pattern multiLineCommentPatternStart();
    Pattern multiLineCommentPatternMiddle();
    Pattern multiLineCommentPatternEnd();

}
