package com.meltenia.processors.asengine.thresholds;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thresholds relaxation for long values.
 */
public class LongAdaptiveThresholds implements AdaptiveThresholds<Long> {
    private static final Logger logger = LogManager.getLogger(LongAdaptiveThresholds.class);

    // Field with the metric thresholds map
    private final MetricThresholdMap thresholds;

    /**
     * Constructor with an empty thresholds map
     */
    public LongAdaptiveThresholds(){
        // With an empty map every metric gets an empty threshold map, so
        // calculateAdaptiveThresholds assigns no system values.
        this(new MetricThresholdMap());
    }

    /**
     * Constructor with a thresholds map
     * @param thresholds a MetricThresholdMap object
     */
    @Inject
    public LongAdaptiveThresholds(@Named("thresholdsMap") MetricThresholdMap thresholds){
        this.thresholds = thresholds;
    }

    /**
     * 1) Sort the set.
     * 2) Assign anapproach value to a bin by its percentage of presence within the system metric. e.g. the highest value within p40 then this value occupies 40-0: 40
     * 3) Locate the median and then scan upwards until the lowest percentage is found.
     * 4) Cut the set at that value.
     * 5) Determine new percentile values.
     *
     * @param metric the name of the metric
     * @param metricEntries a list with the values of the metric
     * @return the thresholds map of the metric with the updated system values
     */
    @Override
    public Map<Threshold.Level, Threshold<Long>> calculateAdaptiveThresholds(String metric, List<Long> metricEntries) {
        // If the set is empty, there are no values to threshold, not even zero.
        if (metricEntries.isEmpty()){
            // Empty input leaves every system value as it was and returns the stored map
            // unchanged.
            return this.thresholds.getThresholdsMap(metric);
        }
        // Step 1) Sort the set.
        metricEntries = metricEntries.stream().sorted().collect(Collectors.toList());
        // Bins are built from distinct values so a repeated value cannot fill several percentiles;
        // frequencies are still counted over the full sorted list.
        List<Long> uniqueMetricEntries = metricEntries.stream().distinct().sorted().collect(Collectors.toList());
        //Create hundred bins denoting every percentile. These will be used to categorize the furthers..
        List<Long> bins = this.createBins(uniqueMetricEntries);
        // Step 2) Assign an approach value to a bin by its percentage of presence within the system metric. e.g. the highest value within p40 then this value occupies 40-0: 40
        // The frequencyMap contains the present percentile as a key and as a value the amount.
        Map<Long, Long> frequencyMap = this.fillBins(metricEntries, bins);

        //  "Locate the median and then scan upwards until the lowest percentage is found.
        // 3-1) Find the median..
        int indexMedian = (bins.size() - 1) / 2;
        // This is the median bin, not the median entry: 5 bins give index 2 and 4 bins give index
        // 1.
        long frequencyMedian = frequencyMap.get(bins.get(indexMedian));
        // 3-2) Scan upwards
        int minimalBinIndex = indexMedian;
        // The bins above the median are scanned upwards and the first one with the lowest count
        // wins, frequencyMedian keeping the lowest count so far; if none holds fewer values than
        // the median bin, the cut stays at the median bin.
        for (int k = indexMedian + 1; k < bins.size(); k++) {
            if (frequencyMap.get(bins.get(k)) < frequencyMedian) {
                minimalBinIndex = k;
                frequencyMedian = frequencyMap.get(bins.get(k));
            }
        }

        // Step 4) Cut the set at that value.
        long cutvalue = bins.get(minimalBinIndex);
        // The cut is one past the last occurrence of the cut value. For example, [1,2,2,5,9] cut
        // at 2 gives cutPoint 3 and keeps [5,9].
        int cutPoint = metricEntries.lastIndexOf(cutvalue) + 1;
        int lowerCutPoint = metricEntries.lastIndexOf(cutvalue);
        // This is a view of the sorted copy, so the caller's list is never modified.
        List<Long> locCroppedSet = metricEntries.subList(cutPoint, metricEntries.size());

        // Step 5) Determine new percentile values.
        // IF the returned cropped set is empty, take the lower point to estimate.
        if (!locCroppedSet.isEmpty()) {
            for (Threshold<Long> threshold : this.thresholds.getThresholdsMap(metric).values()) {
                // The index is ceil(p/100*n - 1). With n=4 and p=75 this is ceil(2.0)=2, the third
                // element. Percentiles must lie in 1..100, or the index falls outside the list.
                threshold.setSystem(locCroppedSet.get((int) Math.ceil(threshold.getPercentile() / 100D * locCroppedSet.size() - 1)));
            }
        } else {
            // The cropped set is empty only when the cut value is the largest entry, so this keeps
            // that single value and every level gets it.
            locCroppedSet = metricEntries.subList(lowerCutPoint, metricEntries.size());
            for (Threshold<Long> threshold : this.thresholds.getThresholdsMap(metric).values()) {
                threshold.setSystem(locCroppedSet.get((int) Math.ceil(threshold.getPercentile() / 100D * locCroppedSet.size() - 1)));
            }
        }
        // The Threshold objects were updated in place, so the shared MetricThresholdMap sees the
        // new system values too.
        return this.thresholds.getThresholdsMap(metric);
    }

    // Step 1) Create 100 bins denoting the present percentile
    // First we create the bins signifying every percentage.
    private List<Long> createBins(List<Long> uniqueMetricEntries) {
        // Create locations for percentiles:
        List<Long> binUpperLimit = new ArrayList<>();

        // Save every percentile in the list.
        for(int percentile = 1; percentile <= 100; percentile++){
            // With 11 unique values, percentile 25 gives ceil(2.5)=3, so index 3. Percentile 100
            // always picks the maximum.
            int locAtPercentile = (int) Math.ceil(percentile * (uniqueMetricEntries.size() - 1) / 100D);
            binUpperLimit.add(uniqueMetricEntries.get(locAtPercentile));
        }
        // Keep only the unique ones.
        binUpperLimit = binUpperLimit.stream().distinct().sorted().collect(Collectors.toList());
        // This holds at most 100 ascending limits, and the last one is the maximum entry, so every
        // entry fits a bin.
        return binUpperLimit;
    }

    // Step 2) Assign an approach value to a bin by its percentage of presence within the system metric. e.g. the highest value within p40 then this value occupies 40-0: 40
    // Creates a MAP containing for each used percentile: 0, 1, 1, 1 etc..;
    // This allows us to see which percentage belongs to which place. We can derive which points are not being used given the values at which they are used.
    private Map<Long, Long> fillBins(List<Long> metricEntries, List<Long> bins) {
        // Get all frequencies: from this list we can determine the highest frequency nuances which pertain to each other.
        // Start at bin 0 and first.
        Map<Long, Long> frequencyMap = new LinkedHashMap<>();
        // Every bin starts at 0 so get never returns null, and LinkedHashMap keeps the bins in
        // ascending order.
        bins.forEach(value -> frequencyMap.put(value, 0L));

        // A single step of j is enough because both lists are sorted and each limit is itself an
        // entry value. The next limit is therefore never below the entry that overflows the
        // current one.
        int j = 0;
        for (Long metricEntry : metricEntries) {
            long upperLimit = bins.get(j);
            if (metricEntry <= upperLimit) { // Is below or equal to the limit --> Add to this bin...
                frequencyMap.put(upperLimit, frequencyMap.get(upperLimit) + 1L);
            } else {
                j++; // Go to the next one..
                frequencyMap.put(bins.get(j), frequencyMap.get(bins.get(j)) + 1L);
            }
        }
        return frequencyMap;
    }

    /**
     * Get the thresholds for the method.
     * @return the metric thresholds map
     */
    public MetricThresholdMap getThresholds() {
        return thresholds;
    }
}
