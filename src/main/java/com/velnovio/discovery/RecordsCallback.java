/*
 * Callback fired by requestRecords' timer once its 3-second wait ends.
 */
package com.velnovio.discovery;

public interface RecordsCallback {
    public void onRecordsTimeout();
}
