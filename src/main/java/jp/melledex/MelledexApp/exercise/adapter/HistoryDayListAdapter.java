/*
 * Lists history days: each item is a date string reformatted by Utils.convertDateFormat into a
 * Japanese year-month-day pattern and shown with an arrow icon in the questionlist_row layout.
 * Views are recycled through a ViewHolder kept in each view's tag.
 */
package jp.melledex.MelledexApp.exercise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.Utils;

public class HistoryDayListAdapter extends ArrayAdapter<String> {
	private LayoutInflater layoutInflater;
    
    public HistoryDayListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);    
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String txt;
        
        txt = this.getItem(position);
        
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            
            v = layoutInflater.inflate(R.layout.questionlist_row, null);
            holder.mText = (TextView) v.findViewById(R.id.row_text);
            holder.mArrow = (ImageView) v.findViewById(R.id.row_image);
            
            v.setTag(holder);
        } else {
            // A recycled view is taken to carry the ViewHolder set when it was first inflated
            // here.
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        
        // 日付文字列を「yyyy年MM月dd日」表記に変換
        txt = Utils.convertDateFormat(txt, "yyyy年MM月dd日");
        holder.mText.setText(txt);
        // The drawable is cleared and the arrow set again on every bind, so a recycled view always
        // ends up with the arrow.
        holder.mArrow.setImageDrawable(null);
        holder.mArrow.setImageResource(R.drawable.img_arrow);
        
        return v;
    }

    /**
     * セルに保持するデータ.
     */
    private class ViewHolder {
        TextView mText;
        ImageView mArrow;
    }
}
