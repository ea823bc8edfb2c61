/*
 * Supplies the rows of a notice list. Each row shows a notice's text and its last-update date in
 * year/month/day form. A "new" label appears only when the entry's exist value is 2. Rows are
 * inflated once and then recycled, and a ViewHolder kept in each row's tag lets later binds skip
 * the findViewById lookups.
 */
package jp.melledex.MelledexApp.top.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.utils.Utils;

/**
 * メッセージリスト用Adapter
 */
public class NoticeListAdapter extends ArrayAdapter<NoticeData> {

	private LayoutInflater layoutInflater;

	/**
	 * コンストラクタ
	 */
	public NoticeListAdapter(Context context, int resource, List<NoticeData> objects) {
		super(context, resource, objects);
		// The inflater is fetched once here and reused by every getView call that must build a
		// fresh row.
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 関数説明：リストビューの初期処理
	 */
    public View getView(int position, View convertView, ViewGroup parent) {

    	// 特定の行(position)のデータを得る
        NoticeData noticedata = getItem(position);
        ViewHolder holder;
        View	view;
        
        // convertViewは使いまわしされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            holder = new ViewHolder();
            
            // The row is inflated with a null parent, so it is not attached here; the list
            // attaches the returned view itself.
            view = layoutInflater.inflate(R.layout.notice_list_row, null);
            holder.mMessage = (TextView) view.findViewById(R.id.txt_message);
        	holder.mDate = (TextView) view.findViewById(R.id.txt_date);
        	holder.mNew = (TextView) view.findViewById(R.id.txt_new);
        	
            view.setTag(holder);
        }else{
        	view = convertView;
            // A recycled row reuses the holder stored in its tag when it was first inflated.
            holder = (ViewHolder)convertView.getTag();
        }
     
        holder.mMessage.setText(noticedata.txt);
       
        holder.mDate.setText(Utils.convertDateFormat(noticedata.lastupdate, "yyyy年MM月dd日"));

        //新着お知らせ
        if(noticedata.exist == 2){
        	holder.mNew.setVisibility(android.view.View.VISIBLE);
        }else{
        	// Any exist value other than 2 hides the label, which also clears it on a recycled row
        	// that showed it before.
        	holder.mNew.setVisibility(android.view.View.GONE);
        }
        
        return view;
    }

    /**
     *  一覧用Viewholder
     */
	private class ViewHolder {
		TextView mMessage;
		TextView mDate;
		TextView	mNew;
	}
}
