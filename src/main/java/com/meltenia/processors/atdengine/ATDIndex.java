package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.processors.Processor;
import com.google.inject.Inject;

import java.util.List;

/**
 * Computes the ATD index (ATDI) of a smell from its severity and its extent.
 * Essentially {@code atdi = max(severity, 1) * max(sqrt(extent), 1)}
 */
@MelteniaStrategyAlgorithm(name = "ATDI", fullName = "ATD Index", type = MelteniaStrategyAlgorithm.Type.ATD_ESTIMATOR)
public class ATDIndex implements Processor<Version>, MelteniaAlgorithm, ATDFactor<Double> {

    private final SmellSeverity severity;
    private final SmellExtent extent;

    @Inject
    public ATDIndex() {
        // Each default instance builds its own SmellSeverity, which loads the LightGBM model from
        // resources again.
        this(new SmellSeverity(), new SmellExtent());
    }

    public ATDIndex(SmellSeverity severity, SmellExtent extent) {
        this.severity = severity;
        this.extent = extent;
    }

    /**
     * Calculate and store the ATDI value for all the smells in the input version.
     * ATDI value is stored as a property of the smell itself
     *
     * @param version a version to analyze calculate and store the ATDI value for all smells
     */
    @Override
    public void process(Version version) {
        List<? extends ArchitecturalSmell> smells = version.getDependencyGraph().getArchSmells();
        calculateAndSave(smells);
    }

    /**
     * Calculate the ATDI from the severity and the extent of the smell
     *
     * @param smell a smell to calculate the ATDI value for
     * @return a positive Double
     */
    @Override
    public Double calculate(ArchitecturalSmell smell) {
        // Severity is -1 when no model is loaded or prediction failed; atdi clamps it to 1.
        double s = severity.calculate(smell);
        double m = extent.calculate(smell);
        return atdi(s, m);
    }


    /**
     * Calculate the ATDI value, save it (together with the severity and the extent)
     * as a property of the smell itself and return the value.
     *
     * @param smell a smell to calculate the ATDI value for
     * @return a positive Double
     */
    @Override
    public Double calculateAndSave(ArchitecturalSmell smell) {
        // Saving through both factors stores severity and extent under their own names next to the
        // ATDI.
        double s = severity.calculateAndSave(smell);
        double m = extent.calculateAndSave(smell);
        double atdi = atdi(s, m);
        saveToSmell(atdi, smell);
        return atdi;
    }

    /**
     * Apply the ATDI formula
     * @param severity a value from SmellSeverity
     * @param smellExtent a value from SmellExtent
     * @return the ATDI value, at least 1
     */
    private double atdi(double severity, double smellExtent) {
        double chkdSeverity = atLeastOne(severity);
        // The square root is taken before clamping. Example: severity 3.5, extent 16 gives 3.5 * 4
        // = 14; severity -1 and extent 0 give 1 * 1 = 1.
        double chkdExtent = atLeastOne(Math.sqrt(smellExtent));
        return chkdSeverity * chkdExtent;
    }

    private double atLeastOne(double x) {
        return Math.max(x, 1);
    }


}
