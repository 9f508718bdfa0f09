package com.velnovio.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Server holder. Avoids unnecessary findViewById calls.
 **/
class ServerViewHolder
{
	/**
	 * Views of one server row, cached on the row's tag.
	 */
	TextView nameText;
	TextView authorizationText;
	ImageView typeIcon;
}
