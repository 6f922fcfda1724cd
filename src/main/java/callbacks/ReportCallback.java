package callbacks;

/**
 * The report callback that AttributionEventTask hands on to EventReport.
 */
public interface ReportCallback {
}
