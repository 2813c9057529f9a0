/*
 * Builds comment regexes for a language from YAML and falls back to the fixed C-style set. A
 * lookup starts from a file extension, maps it to a language, then reads a classpath resource and
 * picks that language's entry. Unknown extensions and read failures yield the C-style set instead.
 * The YAML is expected under comment-patterns, keyed by the language's toString, and each entry
 * holds singleLine, multiLineStart, multiLineMiddle and multiLineEnd strings.
 */
package com.meltenia.processors.metricsengine.metrics.loc;

import com.meltenia.data.project.ProgrammingLanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

public class CustomCommentPatterns implements CommentPatterns {

    private final Pattern singleLine;
    private final Pattern multiLineStart;
    private final Pattern multilineMiddle;
    private final Pattern multilineEnd;

    /**
     * Only the single-line and block-start patterns get MULTILINE, so only their ^ and $ anchor at
     * each line; the middle and end patterns anchor at the bounds of the input.
     */
    public CustomCommentPatterns(String singleLine, String multiLineStart, String multilineMiddle, String multilineEnd) {
        this.singleLine = Pattern.compile(
          singleLine,
          Pattern.MULTILINE
        );
        this.multiLineStart = Pattern.compile(multiLineStart, Pattern.MULTILINE);
        this.multilineMiddle = Pattern.compile(multilineMiddle);
        this.multilineEnd = Pattern.compile(multilineEnd);
    }

    /**
     * An extension with no matching language gets the C-style patterns rather than an empty
     * result.
     */
    public static CommentPatterns fromResourcesAndFileExtension(String fileExtension) {
        return ProgrammingLanguage.fromFileExtension(fileExtension)
                                  .map(CustomCommentPatterns::fromResources)
                                  .orElseGet(CLikeCommentPatterns::new);
    }

    public static CommentPatterns fromResources(ProgrammingLanguage language) {
        // An IOException while reading or closing the resource yields the C-style set.
        try(InputStream is = CustomCommentPatterns.class.getClassLoader().getResourceAsStream("loc-comment-patterns.yml")) {
            return fromYamlStream(is, language);
        } catch(IOException e) {
            return new CLikeCommentPatterns();
        }
    }

    public static CustomCommentPatterns fromYaml(String yaml, ProgrammingLanguage language) {
        // getBytes uses the platform default charset, and an IOException is rethrown unchecked
        // rather than falling back to the C-style set.
        try(ByteArrayInputStream is = new ByteArrayInputStream(yaml.getBytes())) {
            return fromYamlStream(is, language);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static CustomCommentPatterns fromYamlStream(InputStream is, ProgrammingLanguage language) {
        Yaml yaml = new Yaml();
        Map<String, Object> obj = (Map<String, Object>) ((Map<String, Object>) yaml.load(is)).get("comment-patterns");
        Map<String, Object> patternsMap = (Map<String, Object>) obj.get(language.toString());

        return new CustomCommentPatterns(
          (String) patternsMap.get("singleLine"),
          (String) patternsMap.get("multiLineStart"),
          (String) patternsMap.get("multiLineMiddle"),
          (String) patternsMap.get("multiLineEnd")
        );
    }

    @Override
    public Pattern singleLineCommentPattern() {
        return this.singleLine;
    }

    @Override
    public Pattern multiLineCommentPatternStart() {
        return this.multiLineStart;
    }

    @Override
    public Pattern multiLineCommentPatternMiddle() {
        return this.multilineMiddle;
    }

    @Override
    public Pattern multiLineCommentPatternEnd() {
        return this.multilineEnd;
    }
}
