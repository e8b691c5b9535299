/*
 * Holds a row's time and content TextViews so that NewsAdapter can fill recycled rows.
 */
package com.lorsaren.market.update;

import android.widget.TextView;

final class ViewHolder
{

    TextView timeText;
    TextView contentText;
    final NewsAdapter owner;

    ViewHolder(NewsAdapter newsAdapter)
    {
        owner = newsAdapter;
    }
}
