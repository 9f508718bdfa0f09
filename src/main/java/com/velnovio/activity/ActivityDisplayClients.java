/*
 * Lets the user pick a nearby client and send it the content shared to this app. The shared URI or
 * URIs are read from the launching intent in onCreate. Discovery starts in onStart, and the
 * activity listens to ClientManager from onStart until onStop. Client changes come either through
 * that listener or through service updates whose data type is 5. Both paths end in
 * onClientsChanged, which refreshes the views on the UI thread, switching between the searching,
 * empty and list states.
 */
package com.velnovio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velnovio.R;
import com.velnovio.adapter.ClientListAdapter;
import com.velnovio.download.ClientListener;
import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.service.ServiceState;
import com.velnovio.util.FileUtils;
import com.velnovio.util.ToastHelper;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Client Detection screen for Senders
 */
public class ActivityDisplayClients extends AbstractActivity implements ClientListener {
	private static final String TAG = ActivityDisplayClients.class.getSimpleName();

	/**
	 * Layout
	 */
	private RelativeLayout progressLayout;
	private ListView clientListView;
	private ProgressBar progressBar;
	private TextView statusText;

	/**
	 * Data to send
	 */
	Uri sharedUri = null;
	ArrayList sharedUris = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getTitle() +
				" - " + getString(R.string.upload));
		// Runs before setContentView because it only reads the intent and touches no views.
		handleIntent(getIntent());

		setContentView(R.layout.activity_display_clients);
		bindViews();
		
		// The list state set here is immediately replaced by the searching state when onStart
		// calls startSearch.
		showList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ClientManager.getInstance(getApplicationContext()).addListener(this);
		
		startSearch();
	}

	@Override
	protected void onStop() {
		if(this.isFinishing()  ){
			// The service is stopped only when this screen is really closing and the service
			// reports STOPPED; a stop without finishing leaves the service running.
			if ( serviceManager.getState()==ServiceState.STOPPED){
				serviceManager.stopService();
			}
		}
		ClientManager.getInstance(getApplicationContext()).removeListener(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the shared client list, so the next instance of this screen starts from an empty
		// list rather than showing stale clients.
		ClientManager.getInstance(getApplicationContext()).clearClients();
		super.onDestroy();
	}
	
	/**
	 * Map XML layout to java objects
	 */
	private void bindViews(){
		clientListView = (ListView) this.findViewById(R.id.activity_display_clients_ListView);
		progressLayout = (RelativeLayout) this.findViewById(R.id.activity_display_clients_ProgressLayout);
		progressBar = (ProgressBar)  this.findViewById(R.id.activity_display_clients_ProgressBar);
		statusText= (TextView)  this.findViewById(R.id.activity_display_clients_TextView);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_display_clients, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			startSearch();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Show list of clients if there are any.
	 */
	public void showClients(){
		// The first getClients returns the manager's client collection, and the second returns its
		// list.
		if (ClientManager.getInstance(getApplicationContext()).getClients().getClients().size() > 0) {
			showList();
			// The adapter is created once, on the first non-empty refresh, and also serves as the
			// item click listener; later refreshes only call notifyDataSetChanged.
			if ( clientListView.getAdapter()==null){
				ClientListAdapter adapter = new ClientListAdapter(this);
				clientListView.setAdapter(adapter);
				clientListView.setOnItemClickListener(adapter);				
			}else{
				((ClientListAdapter)clientListView.getAdapter()).notifyDataSetChanged();
			}
		}else{
			showEmpty();
		}
	}
	
	/**
	 * Show empty message
	 */
	public void showEmpty(){
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setText(getString(R.string.no_clients));
		statusText.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		clientListView.setVisibility(View.GONE);
	}

	/**
	 * Show list
	 */
	public void showList(){
		progressLayout.setVisibility(View.GONE);
		clientListView.setVisibility(View.VISIBLE);
	}
	/**
	 * Show searching message
	 */
	public void showSearching(){
		progressBar.setVisibility(View.VISIBLE);
		statusText.setText(getString(R.string.searching_clients));
		statusText.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		clientListView.setVisibility(View.GONE);	
	}

	private Toast toast;
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if ( data!=null && data instanceof Bundle){
			// A missing key yields -1 and falls through to the default case, as do all types other
			// than 5.
			switch ( ((Bundle)data).getInt("INTENT_SERVICE_COMMAND_DATA_TYPE", -1)) {
			// client list data
			case 5:
				onClientsChanged();
			break;
			default:
			break;
			}
		}
	}

	/**
	 * Handle incoming intent from sharing
	 * @param intent
	 */
	public void handleIntent(Intent intent) {
		if (intent != null) {
	        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
	        	sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				// The null check in the loop condition covers a send intent without an
				// EXTRA_STREAM list. Each URI's file path is looked up with a callback that
				// carries its index i, so a result can be matched to its list position.
				for ( int i=0; sharedUris != null && i<sharedUris.size(); i++){
					FileUtils.queryFilePath(this.getApplicationContext(), (Uri)sharedUris.get(i), new SharedUriIndexCallback(this, i));
				}
	        	return;
	        }else if (intent.getAction().equals(Intent.ACTION_SEND)) {
	            sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	            if(sharedUri == null){
	            	// With no stream, plain text is parsed as a URI, so a shared text link can be
	            	// sent like a file.
	            	if("text/plain".equals(intent.getType())){
	            		sharedUri = Uri.parse(	intent.getStringExtra(Intent.EXTRA_TEXT));
	            	}
	            }
	        }
	    }	
	}


	/**
	 * Send current file to a client
	 * @param client
	 */
	public void sendToClient(Client client){
		if (sharedUri==null && sharedUris==null){
			// Status -3 is set on the client when there is nothing to send.
			ClientManager.getInstance(getApplicationContext()).updateStatus(client.getUid(), -3);
			return;
		}
		// Only clients whose progress is -1 proceed, and they must also report version "2"; other
		// versions get a toast, which reuses the previous Toast through ToastHelper.
		if (client!=null && client.getProgress()==-1){
			if( !client.getVersion().equals("2")){
				toast = ToastHelper.showToast(this, toast, R.string.toast_incompatible_version, Toast.LENGTH_SHORT);
			}else{
				
				Client c;
				// The instance is looked up by uid in ClientManager, so the URIs are set on the
				// managed client object that startTransfer will use.
				if ( (c=ClientManager.getInstance(getApplicationContext()).getClients().getClientByUid(client.getUid()))!=null ){
					if( sharedUris!=null){
						c.setUris( sharedUris);
						serviceManager.startTransfer(c.getUid());
					}else if (sharedUri.toString().startsWith("content://")){
						 try{
							 FileUtils.queryFilePath(getApplicationContext(), sharedUri, new SendToClientCallback(this, c));											 
						 }catch (IllegalArgumentException e) {
						        e.printStackTrace();
						 }
					 }else{
						 c.setUri(sharedUri);
						 serviceManager.startTransfer(c.getUid());
					 }
				}
			}
		}
	}

	/**
	 * Start search for clients
	 */
	public void startSearch() {
		showSearching();
		// Discovery results come back through onClientsChanged, which replaces the searching
		// state.
		serviceManager.startDiscovery();
	}

	/**
	 * Callback when client list changes
	 */
	@Override
	public void onClientsChanged() {
		// Uses runOnUiThread so the view changes in RefreshRunnable happen on the main thread,
		// whichever thread reports the change.
		this.runOnUiThread(new RefreshRunnable(this));
	}
}
