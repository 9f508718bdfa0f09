/*
 * Feeds the client list view from a copy of ClientManager's clients and turns a tap on a row into
 * a send to that client through the display-clients activity. The copy is taken in the constructor
 * and again in notifyDataSetChanged, so count, items and rows all read one stable list until the
 * next refresh. Each row shows the client's name and icon, a progress bar or status text chosen
 * from its progress value, and a grey background when its version differs.
 */
package com.velnovio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovio.R;
import com.velnovio.activity.ActivityDisplayClients;
import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.model.Clients;

/**
 * Adapter to list clients in the display clients activity
 **/
public class ClientListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	@SuppressWarnings("unused")
	private static final String logTag = ClientListAdapter.class.getSimpleName();

	/**
	 * Snapshot of the manager's clients; only the constructor and notifyDataSetChanged replace it.
	 */
	private Clients clients;
	private ActivityDisplayClients activity;
	private Context context;

	public ClientListAdapter(ActivityDisplayClients activity)
	{
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.clients = new Clients(ClientManager.getInstance(context).getClients().getClients());
	}

	@Override
	public int getCount()
	{
		return clients.getClients().size();
	}

	@Override
	public Object getItem(int position)
	{
		return clients.getClients().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the client's hashCode rather than its position.
		return clients.getClients().get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ClientViewHolder clientHolder;
		// Rows are recycled: a new row is inflated and its views are looked up once, with the
		// holder stored as the tag so later reuse skips the lookups.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.display_clients_list_item, parent, false);

			clientHolder = new ClientViewHolder();
			clientHolder.nameText = (TextView) convertView.findViewById(R.id.display_clients_list_item_TextView_name);
			clientHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.display_clients_list_item_ProgressBar);
			clientHolder.progressText = (TextView) convertView.findViewById(R.id.display_clients_list_item_TextView_progress);
			clientHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.display_clients_list_item_RelativeLayout);
			clientHolder.typeIcon = (ImageView) convertView.findViewById(R.id.display_clients_list_item_ImageView_type);

			convertView.setTag(clientHolder);
		}
		else
		{
			clientHolder = (ClientViewHolder) convertView.getTag();
		}

		// Guards against a position past the snapshot's end; such a row is returned with whatever
		// a recycled view last showed.
		if (position < clients.getClients().size())
		{
			Client client = clients.getClients().get(position);
			if (client != null)
			{
				clientHolder.nameText.setText(client.getName());
				// Every branch sets the visibility of both progress views, because a recycled row
				// may still show the previous client's state. For example, progress 45 shows the
				// bar at 45 and the text "45%", while -1 or any other negative value except -2 and
				// -3 hides both.
				if (client.getProgress() > -1)
				{
					clientHolder.progressBar.setVisibility(View.VISIBLE);
					clientHolder.progressText.setVisibility(View.VISIBLE);
					clientHolder.progressBar.setProgress(client.getProgress());
					clientHolder.progressText.setText(client.getProgress() + "%");
				}
				// -2: waiting for authorization
				else if (client.getProgress() == -2)
				{
					clientHolder.progressBar.setVisibility(View.GONE);
					clientHolder.progressText.setVisibility(View.VISIBLE);
					clientHolder.progressText.setText(R.string.waiting_authorization);
				}
				// -3: transfer error
				else if (client.getProgress() == -3)
				{
					clientHolder.progressBar.setVisibility(View.GONE);
					clientHolder.progressText.setVisibility(View.VISIBLE);
					clientHolder.progressText.setText(R.string.error);
				}
				else
				{
					clientHolder.progressBar.setVisibility(View.GONE);
					clientHolder.progressText.setVisibility(View.GONE);
				}

				// Clients with another version are greyed out
				if (!"2".equals(client.getVersion()))
				{
					clientHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.darkgrey));
				}
				else
				{
					clientHolder.rowLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
				}
				clientHolder.typeIcon.setImageResource(client.getIconResource());
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Client client = clients.getClients().get(position);
		if (client != null)
		{
			activity.sendToClient(client);
		}
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Re-copies the manager's list before the base call so the views redraw from current data.
		clients = new Clients(ClientManager.getInstance(context).getClients().getClients());

		super.notifyDataSetChanged();
	}
}
