/*
 * Shows the known servers through a ServerListAdapter and shows an empty-state text when there are
 * none. A dialog offers authorize, ban or remove for a server; the chosen action changes the
 * Device or the ServerListManager list, then the list is saved asynchronously and the adapter is
 * notified.
 */
package com.velnovio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovio.R;
import com.velnovio.adapter.ServerListAdapter;
import com.velnovio.dialog.DialogManageServerActionsFragment;
import com.velnovio.dialog.ManageServerActionCallback;
import com.velnovio.download.ServerListManager;
import com.velnovio.model.Device;

public class ActivityManageServers extends AbstractActivity implements ManageServerActionCallback {

	private static final String					TAG	= ActivityManageServers.class.getSimpleName();

	private ServerListAdapter					serverAdapter;
	private ListView							serverListView;
	private TextView							emptyText;

	// Server edit dialog
	private DialogManageServerActionsFragment	serverActionsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setTitle(getTitle() + " - " + getString(R.string.management));
		setContentView(R.layout.activity_manage_servers);

		// List view
		setupViews();
	}

	/**
	 * Creates the views for this activity
	 */
	private void setupViews() {
		emptyText = (TextView) findViewById(R.id.activity_manage_servers_TextView);
		serverListView = (ListView) findViewById(R.id.activity_manage_servers_ListView);
		serverAdapter = new ServerListAdapter(this);
		// The observer is registered before the adapter is set, so it also sees later data changes
		// such as those from onServerActionSelected.
		serverAdapter.registerDataSetObserver(new ServersDataObserver(this));
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemLongClickListener(serverAdapter);
		// set the view if there are no servers
		updateEmptyView();
		serverListView.setOnItemClickListener(serverAdapter);
	}

	/**
	 * Update the view if no servers
	 */
	public void updateEmptyView() {
		if (serverAdapter.getCount() == 0) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the actions that can be applied to a server
	 */
	public void showServerActions(Device device) {
		serverActionsDialog = DialogManageServerActionsFragment.newInstance(getApplicationContext(), device);
		serverActionsDialog.show(getSupportFragmentManager(), "dmsaf");
	}

	/**
	 * Callback for when an action was selected from the server actions
	 */
	@Override
	public void onServerActionSelected(Device device, String action) {
		// A null device is ignored, and nothing is saved.
		if (device != null) {
			ServerListManager slm = ServerListManager.getInstance(getApplicationContext());
			// Authorize it
			if (action.equals(getString(R.string.authorize))) {
				device.setConnectionType(4);
			} else if (action.equals(getString(R.string.ban))) {
				device.setConnectionType(1);
			} else if (action.equals(getString(R.string.remove))) {
				// Remove from known servers
				slm.removeServer(device);
			}
			// The save runs for any non-null device, even when the action matched none of the
			// three strings.
			slm.saveServersAsync();
			serverAdapter.notifyDataSetChanged();
		}
	}
}
