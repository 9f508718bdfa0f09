package com.velnovio.dialog;

import com.velnovio.model.Job;

/**
 * Implemented by the host activity; accepted is true only for the two allow choices.
 */
public interface IncomingDownloadCallback {
	void onDownloadDecision(Job entry, boolean accepted);
}
