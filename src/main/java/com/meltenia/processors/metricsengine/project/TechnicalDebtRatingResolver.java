/*
 * Maps a score between 0 and 1 to a rating name using thresholds read from YAML. fromYaml sorts
 * the entries of the "ratings" map by ascending threshold. ratingOf then returns the first name
 * whose threshold is at least the score.
 */
package com.meltenia.processors.metricsengine.project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class TechnicalDebtRatingResolver {
    /**
     * Thresholds are in ascending order when built through fromYaml; the public constructor keeps
     * whatever order it is given.
     */
    private final LinkedHashMap<String, Double> ratings;

    public TechnicalDebtRatingResolver(LinkedHashMap<String, Double> ratings) {
        this.ratings = ratings;
    }

    public static TechnicalDebtRatingResolver loadFromResources() throws IOException {
        try(InputStream is = TechnicalDebtRatingResolver.class.getClassLoader().getResourceAsStream("td-ratings.yml")) {
            return fromYaml(is);
        }
    }

    public static TechnicalDebtRatingResolver fromYaml(String yamlString) throws IOException {
        // getBytes uses the platform default charset.
        try(ByteArrayInputStream is = new ByteArrayInputStream(yamlString.getBytes())) {
            return fromYaml(is);
        }
    }

    public static TechnicalDebtRatingResolver fromYaml(InputStream is) {
        Yaml yaml = new Yaml();
        Map<String, Object> obj = yaml.load(is);
        if(obj.containsKey("ratings")) {
            Map<String, Double> rawRatings = (Map<String, Double>) obj.get("ratings");
            // For example, {C: 1.0, A: 0.2, B: 0.5} becomes A, B, C in that order.
            LinkedHashMap<String, Double> ratings = rawRatings.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
            return new TechnicalDebtRatingResolver(ratings);
        }

        // A document without the ratings key is rejected here, unlike the time converter, which
        // falls back to a default.
        throw new IllegalArgumentException("Yaml object does not have 'ratings' key.");
    }

    public static TechnicalDebtRatingResolver empty() {
        return new TechnicalDebtRatingResolver(new LinkedHashMap<>());
    }

    /**
     * With thresholds A 0.2, B 0.5 and C 1.0, a score of 0.35 gives B, and so does exactly 0.5. A
     * score above every threshold, or an empty map, gives null. The asserts take effect only when
     * assertions are enabled.
     */
    public String ratingOf(double indexScore) {
        assert indexScore >= 0.0;
        assert indexScore <= 1.0;
        String rating = null;
        for(Map.Entry<String, Double> e : ratings.entrySet()) {
            if(indexScore <= e.getValue()) {
                rating = e.getKey();
                break;
            }
        }
        return rating;
    }

    public LinkedHashMap<String, Double> getRatings() {
        return ratings;
    }
}
