// Stand-in for the analytics SDK's ReportParams: the extra values of one report.
package com.taurus.sdk.report;

import java.util.HashMap;

public class ReportParams extends HashMap<String, Object> {
}
