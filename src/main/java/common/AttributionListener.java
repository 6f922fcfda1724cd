package common;

/**
 * A listener that AnalysisHelper.removeListener takes off its set.
 */
public interface AttributionListener {
}
