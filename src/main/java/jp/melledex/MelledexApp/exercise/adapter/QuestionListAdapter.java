/*
 * Lists questions by title with an icon on the right. The int passed to the constructor serves
 * both as the ArrayAdapter resource id and as a mode flag. In mode 1 the icon shows each
 * question's result as a correct or incorrect box, and any other result shows nothing. Every other
 * mode always shows an arrow. Views are recycled through a ViewHolder stored in each tag.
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

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.QuestionListData;

public class QuestionListAdapter extends ArrayAdapter<QuestionListData> {
    private LayoutInflater layoutInflater;
    
    private int type;
    
    public QuestionListAdapter(Context context, int type, List<QuestionListData> objects) {
        super(context, type, objects);    
        // Only compared with 1 in getView.
        this.type	= type;
        
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        QuestionListData data;
        
        data = this.getItem(position);
        
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            
            v = layoutInflater.inflate(R.layout.questionlist_row, null);
            holder.mText = (TextView) v.findViewById(R.id.row_text);
            holder.mImage = (ImageView) v.findViewById(R.id.row_image);
            
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        
        holder.mText.setText(data.title);
        
		int resid = 0;
		 if(type == 1) {
			 switch(data.result) {
			 // Result 0 and any unknown value share this branch; with resid 0, setImageResource
			 // leaves the view without an image.
			 case 0:
	            default:
	            	 resid = 0;
	            	 break;
			 case CommonApp.INCORRECT:	// 不正解
				 resid = R.drawable.img_failbox;
				 break;
			 case CommonApp.CORRECT:	// 正解
				 resid = R.drawable.img_correctbox;
				 break;
			 }
		 } else {
			 resid = R.drawable.img_arrow;
		 }
	        
        // Clearing first keeps a recycled view from showing the previous row's icon.
        holder.mImage.setImageDrawable(null);
        holder.mImage.setImageResource(resid);
        
        
        return v;
    }

    /**
     * セルに保持するデータ.
     */
    private class ViewHolder {
        TextView mText;
        ImageView mImage;
    }
}
