/*
 * Lists the servers kept by ServerListManager in the manage-servers screen, showing each one's
 * name, icon and authorization status. Unlike the other adapters, it keeps no copy: count, items
 * and rows read the manager directly on every call, so the list follows the manager's contents at
 * each redraw. A tap and a long press on a row both ask the activity to show that server's
 * actions.
 */
package com.velnovio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovio.R;
import com.velnovio.activity.ActivityManageServers;
import com.velnovio.download.ServerListManager;
import com.velnovio.model.Device;

/**
 * Adapter to list servers in the manage servers activity
 **/
public class ServerListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private ActivityManageServers activity;
	private Context context;
	private ServerListManager serverStore;

	public ServerListAdapter(ActivityManageServers activity)
	{
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.serverStore = ServerListManager.getInstance(context);
	}

	@Override
	public int getCount()
	{
		return serverStore.getServers().size();
	}

	@Override
	public Object getItem(int position)
	{
		return serverStore.getServer(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the server's hashCode, not its position.
		return serverStore.getServer(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ServerViewHolder serverHolder;
		// A new row is inflated and its views are looked up once; recycled rows reuse the holder
		// kept in the tag.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.manage_servers_list_item, parent, false);

			serverHolder = new ServerViewHolder();
			serverHolder.nameText = (TextView) convertView.findViewById(R.id.manage_servers_list_item_TextView_name);
			serverHolder.authorizationText = (TextView) convertView.findViewById(R.id.manage_servers_list_item_TextView_authorization);
			serverHolder.typeIcon = (ImageView) convertView.findViewById(R.id.manage_servers_list_item_ImageView_type);

			convertView.setTag(serverHolder);
		}
		else
		{
			serverHolder = (ServerViewHolder) convertView.getTag();
		}

		Device device = serverStore.getServer(position);
		if (device != null)
		{
			serverHolder.nameText.setText(device.getName());

			// 1: banned, 3 and 4: allowed
			switch (device.getConnectionType())
			{
				// These cases set both the text and the color so a recycled row does not keep
				// another server's state; the default case clears only the text.
				case 1:
					serverHolder.authorizationText.setText(context.getText(R.string.server_state_banned));
					serverHolder.authorizationText.setTextColor(context.getResources().getColor(R.color.dark_red));
					break;

				case 3:
				case 4:
					serverHolder.authorizationText.setText(context.getText(R.string.server_state_allowed));
					serverHolder.authorizationText.setTextColor(context.getResources().getColor(R.color.green));
					break;

				// Other connection types show no status, whatever the recycled row showed.
				default:
					serverHolder.authorizationText.setText(null);
					break;
			}

			serverHolder.typeIcon.setImageResource(device.getIconResource());
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		onServerSelected(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		onServerSelected(position);
		// Returning true consumes the long press.
		return true;
	}

	private void onServerSelected(int position)
	{
		Device device = serverStore.getServer(position);
		if (device != null)
		{
			activity.showServerActions(device);
		}
	}
}
