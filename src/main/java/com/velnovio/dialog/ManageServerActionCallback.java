package com.velnovio.dialog;

import com.velnovio.model.Device;

/**
 * Implemented by any activity that hosts DialogManageServerActionsFragment.
 */
public interface ManageServerActionCallback{
	void onServerActionSelected(Device entry, String action);
}
