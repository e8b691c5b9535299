/*
 * Adapter that turns the owning NewsView's newsRows maps into list rows, each showing its "time"
 * and "content" strings. The owner's pageType picks the layout and the alternate background. When
 * the owner holds more than one page, row colours also follow the read flags in checkedStates.
 * getItem and getItemId return constant zeros, so the click listeners resolve rows by position.
 */
package com.lorsaren.market.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsaren.jinriqihuo.R;

import java.util.HashMap;

final class NewsAdapter extends BaseAdapter
{

    final NewsView owner;
    private LayoutInflater inflater ;

    public NewsAdapter(NewsView newsView, Context context)
    {
        owner = newsView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount()
    {
        // The row count follows newsRows, which applyState caps at 200 entries.
        return owner.newsRows.size();
    }

    @Override
    public final Object getItem(int i)
    {
        return Integer.valueOf(0);
    }

    @Override
    public final long getItemId(int i)
    {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup viewgroup)
    {
        ViewHolder viewHolder = null;

        // Page type 0xf02 switches to the symbol-only layout and the second background; all other
        // types use the default pair.
        int resId = R.layout.itme_newstitle;
        int bgResId = R.drawable.listview_bg ;
        if (owner.pageType == 0xf02) {
        	resId = R.layout.itme_newstitle_only_symbol;
        	bgResId = R.drawable.listview_bg2 ;
        }
        
        // A recycled row view keeps its ViewHolder as its tag, so the two TextViews are looked up
        // only when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(resId, null);
            viewHolder = new ViewHolder(this);
            viewHolder.timeText = (TextView)convertView.findViewById(R.id.tvtitletime);
            viewHolder.contentText = (TextView)convertView.findViewById(R.id.tvtitlecontent);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.timeText.setText((CharSequence)((HashMap)owner.newsRows.get(position)).get("time"));
        viewHolder.contentText.setText((CharSequence)((HashMap)owner.newsRows.get(position)).get("content"));
        
        try {
        	
            if (owner.pageList.size() > 1) {
            	
                // Rows alternate: 1-based even rows (positions 1, 3, 5) get bgResId and the rest
                // get the default drawable, so outside 0xf02 both kinds look the same.
                if ((position + 1) % 2 == 0)
                	convertView.setBackgroundResource(bgResId);
                else
                	convertView.setBackgroundResource(R.drawable.listview_bg);
                
                // Read rows are drawn grey and unread ones near-white. Any exception in this
                // styling block is swallowed, and the row still comes back with its text set.
                boolean checked = ((Boolean)owner.checkedStates.get(position)).booleanValue() ;
                viewHolder.contentText.setTextColor(checked? 0xff808080 : 0xfffffff9);
            }
            
        } catch (Exception exception) { }
        
        return convertView;
    }
}
