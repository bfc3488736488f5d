// Stand-in for Google Analytics' ExceptionParser (not served by any registry).
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable throwable);
}
