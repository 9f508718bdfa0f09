/*
 * Feeds the main activity's list of received items from a copy of DownloadHistory's entries,
 * refreshed on notifyDataSetChanged. Each row shows a name, an icon, and either a size or a
 * percentage, chosen by transfer type and status. A tap on a finished item opens, copies or
 * browses it by type. A long press on a finished item asks the activity to show actions; the
 * chosen action comes back through runAction with the transfer's hash, which is looked up in the
 * copy and carried out with DownloadHistory, FileUtils or IntentUtils.
 */
package com.velnovio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovio.R;
import com.velnovio.activity.ActivityMain;
import com.velnovio.download.DownloadHistory;
import com.velnovio.model.Transfer;
import com.velnovio.util.FileUtils;
import com.velnovio.util.IntentUtils;
import com.velnovio.util.ToastHelper;

import java.io.File;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Adapter to list received items in the main activity
 **/
public class DownloadListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	@SuppressWarnings("unused")
	private static final String logTag = DownloadListAdapter.class.getSimpleName();

	private Context context;
	private ActivityMain activity;
	/**
	 * Snapshot of the history; only the constructor and notifyDataSetChanged replace it, so
	 * history changes made by runAction appear here only after the next refresh.
	 */
	private LinkedList<Transfer> downloads;

	/**
	 * Each toast field keeps the toast returned by ToastHelper and passes it back on the next call
	 * of the same kind.
	 */
	private Toast downloadListToast = null;
	private Toast fileDeletedToast = null;

	public DownloadListAdapter(ActivityMain activity)
	{
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.downloads = new LinkedList<Transfer>(DownloadHistory.getInstance(context).getHistory());
	}

	@Override
	public int getCount()
	{
		return downloads.size();
	}

	@Override
	public Object getItem(int position)
	{
		return downloads.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return downloads.get(position).hashCode();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadViewHolder downloadViewHolder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.downloadhistory_file_item, parent, false);

			downloadViewHolder = new DownloadViewHolder();
			downloadViewHolder.nameText = (TextView) convertView.findViewById(R.id.downloadlist_file_item_name_TextView);
			downloadViewHolder.sizeText = (TextView) convertView.findViewById(R.id.downloadlist_file_item_size_TextView);
			downloadViewHolder.icon = (ImageView) convertView.findViewById(R.id.downloadlist_file_item_ImageView);
			downloadViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.downloadlist_file_item_ProgressBar);
			convertView.setTag(downloadViewHolder);
		}
		else
		{
			downloadViewHolder = (DownloadViewHolder) convertView.getTag();
		}

		// The bar is hidden first because a recycled row may still show it; it is shown again
		// below only for a status other than -1 and -2.
		downloadViewHolder.progressBar.setVisibility(View.GONE);

		if (position >= 0 && position < downloads.size())
		{
			Transfer transfer = downloads.get(position);
			if (transfer != null)
			{
				// -1 marks that no icon was chosen, so for an unknown type the recycled row keeps
				// its previous image.
				int iconResource = -1;
				String text = null;
				String size = null;

				// 10/11: files, 12: zip archive, 13: text, 14: URL
				switch (transfer.getType())
				{
					case 10:
					case 11:
						text = transfer.getFile().getName();
						// Only plain files get a size; for archives, text and URLs size stays
						// null, which clears the size text when the status is negative.
						size = FileUtils.formatSize(BigInteger.valueOf(transfer.getFile().length()));
						iconResource = FileUtils.getFileIconResId(context, FileUtils.getFileExtensionLowerCase(transfer.getFile()));
						break;

					case 12:
						// The archive suffix is stripped from the shown name, so "photos.fdndzip"
						// is listed as "photos".
						text = transfer.getFile().getName().replace(".fdndzip", "");
						iconResource = FileUtils.getFileIconResId(context, null);
						break;

					case 13:
						int maxTextLength = 40;
						// Text is cut to at most 40 characters: a 55-character text shows its
						// first 40, and a 12-character text shows whole.
						text = context.getString(R.string.type_text) + " : " + transfer.getText().substring(0, ((transfer.getText().length() <= maxTextLength) ? transfer.getText().length() : maxTextLength));
						iconResource = R.drawable.text;
						break;

					case 14:
						text = context.getString(R.string.type_url) + " : " + transfer.getText();
						iconResource = R.drawable.url;
						break;

					default:
						break;
				}

				downloadViewHolder.nameText.setText(text);
				if (iconResource != -1)
				{
					downloadViewHolder.icon.setImageResource(iconResource);
				}

				int progress = transfer.getStatus();
				if (progress == -1 || progress == -2)
				{
					downloadViewHolder.progressBar.setVisibility(View.GONE);
				}
				else
				{
					downloadViewHolder.progressBar.setVisibility(View.VISIBLE);
					downloadViewHolder.progressBar.setProgress(progress);
				}

				// A non-negative status replaces the size with a percentage, so status 37 shows
				// the bar at 37 and the text "37%".
				if (progress >= 0)
				{
					downloadViewHolder.sizeText.setText(progress + "%");
				}
				else
				{
					downloadViewHolder.sizeText.setText(size);
				}
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Transfer transfer = downloads.get(position);

		// Unfinished transfers ignore taps.
		if (transfer.isFinished())
		{
			switch (transfer.getType())
			{
				case 10:
				case 11:
					FileUtils.openFile(context, transfer.getFile());
					break;

				case 13:
					IntentUtils.copyText(activity, transfer.getText());
					break;

				case 14:
					IntentUtils.openUrl(context, transfer.getText());
					break;

				case 12:
					FileUtils.browseFolder(context, transfer.getFile(), false);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Transfer transfer = downloads.get(position);
		if (transfer != null && transfer.isFinished())
		{
			activity.showDownloadActions(transfer.getHash(), transfer.getType());
		}

		// Returning true consumes the long press whether or not actions were shown.
		return true;
	}

	/**
	 * Finds the first transfer in the snapshot whose hash equals hashCode and runs the action
	 * whose localized label equals action; an unknown hash or label does nothing.
	 */
	public void runAction(int hashCode, String action)
	{
		Transfer transfer = null;
		Iterator<Transfer> i = downloads.iterator();
		while (i.hasNext())
		{
			Transfer t = i.next();
			if (t.getHash() == hashCode)
			{
				transfer = t;
				break;
			}
		}

		if (transfer != null)
		{
			switch (transfer.getType())
			{
				case 10:
				case 11:
				case 12:
					File file = transfer.getFile();
					if (file != null)
					{
						// Action names are compared with the current locale's strings, so the
						// caller must pass the same resource text it showed.
						if (context.getString(R.string.open).equals(action))
						{
							FileUtils.openFile(context, file);
						}
						else if (context.getString(R.string.open_folder).equals(action))
						{
							// Opens the folder that contains the file, not the file itself.
							activity.openFolder(file.getParentFile(), true);
						}
						else if (context.getString(R.string.delete_downloadlist).equals(action))
						{
							DownloadHistory.getInstance(context).removeFile(file);
							downloadListToast = ToastHelper.showToast(context, downloadListToast, R.string.deleted_from_downloadlist, Toast.LENGTH_SHORT);
						}
						else if (context.getString(R.string.delete_file).equals(action))
						{
							DownloadHistory.getInstance(context).deleteFile(file);
							fileDeletedToast = ToastHelper.showToast(context, fileDeletedToast, R.string.file_deleted, Toast.LENGTH_SHORT);
						}
						else if (context.getString(R.string.share).equals(action))
						{
							FileUtils.shareFile(context, file);
						}
					}
					break;

				case 13:
				case 14:
					if (context.getString(R.string.copy).equals(action))
					{
						IntentUtils.copyText(activity, transfer.getText());
					}
					else if (context.getString(R.string.delete_downloadlist).equals(action))
					{
						DownloadHistory.getInstance(context).removeEntry(transfer);
						downloadListToast = ToastHelper.showToast(context, downloadListToast, R.string.deleted_from_downloadlist, Toast.LENGTH_SHORT);
					}
					else if (context.getString(R.string.share).equals(action))
					{
						IntentUtils.shareText(activity, transfer.getText());
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Re-copies the history before the base call so getCount and getView see the same current
		// list.
		this.downloads = new LinkedList<Transfer>(DownloadHistory.getInstance(context).getHistory());
		super.notifyDataSetChanged();
	}
}
