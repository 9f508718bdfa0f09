/*
 * Caches the views of one client row, stored as the row's tag by ClientListAdapter.
 */
package com.velnovio.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Client holder. Avoids unnecessary findViewById calls.
 **/
class ClientViewHolder
{
	TextView nameText;
	TextView progressText;
	ProgressBar progressBar;
	RelativeLayout rowLayout;
	ImageView typeIcon;
}
