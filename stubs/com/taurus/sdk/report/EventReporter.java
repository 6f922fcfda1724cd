// Stand-in for the analytics SDK's EventReporter marker interface.
package com.taurus.sdk.report;

public interface EventReporter {
}
