package com.velnovio.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * File holder. Avoids unnecessary findViewById calls.
 **/
class DownloadViewHolder
{
	/**
	 * Views for one history row, found once and kept on the row's tag.
	 */
	TextView nameText;
	TextView sizeText;
	ImageView icon;
	ProgressBar progressBar;
}
