/*
 * Renders the answer choices for a question, each either as HTML text with an optional index label
 * or as an image. Choices whose positions were passed to setSelected get an orange background.
 * Callers set the selection and the answer type, and both are read on each getView; the answer
 * type picks a radio or a check icon. Image choices load from an "img" folder under the exercise
 * directory, except two file names that map to built-in correct and incorrect drawables.
 */
package jp.melledex.MelledexApp.exercise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.utils.Utils;

public class ChoiceListAdapter extends ArrayAdapter<ChoiceData> {

    private LayoutInflater layoutInflater;
    private String imagePath;
    /**
     * Positions of selected rows; isSelected compares each one by value after unboxing.
     */
    private ArrayList<Integer> selectlist 	= new ArrayList<Integer>();;
    /**
     * 0 selects the radio icon, any other value the check icon.
     */
    private int answertype	= 0;
    private CommonApp commonApp = null;
    
	public ChoiceListAdapter(Context context, int resource, List<ChoiceData> objects) {
        super(context, resource, objects);
        
        // The context passed in must itself be the CommonApp instance, because it is cast directly
        // rather than through getApplicationContext.
        commonApp = (CommonApp) context;
        
        imagePath = Utils.getExerciseDir(context);
        imagePath = Utils.appendingPathString(imagePath, "img");
        
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	// 正規表現処理
    private String exchangeStr(String regex, String rep, String target)
    {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(target);
        return m.replaceAll(rep);
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ChoiceData data;
        
        data = this.getItem(position);

        View view;
        // A new view and holder are inflated on every call and convertView is not reused, so no
        // holder state carries over between calls.
        holder = new ViewHolder();
        holder.position = position;
        view = layoutInflater.inflate(R.layout.choicelist_row, null);
        holder.mNumber = (TextView) view.findViewById(R.id.txt_number);
        holder.mText = (TextView) view.findViewById(R.id.txt_choice);
    	holder.mImage = (ImageView) view.findViewById(R.id.img_choice);
    	holder.mSelectImage = (ImageView) view.findViewById(R.id.img_select);
        view.setTag(holder);
        
        // 選択箇所
    	if(isSelected(holder.position) == false) {
    		holder.mSelectImage.setImageBitmap(null);
    		if(answertype == 0) {
    			holder.mSelectImage.setImageResource(R.drawable.dummy_radio);
    		} else {
    			holder.mSelectImage.setImageResource(R.drawable.dummy_check);
    		}
    		// Selected and unselected rows differ only in background, white versus orange.
    		view.setBackgroundColor(Color.WHITE);
    	} else {
    		holder.mSelectImage.setImageBitmap(null);
    		if(answertype == 0) {
    			holder.mSelectImage.setImageResource(R.drawable.dummy_radio);
    		} else {
    			holder.mSelectImage.setImageResource(R.drawable.dummy_check);
    		}
    		view.setBackgroundColor(Color.parseColor("#FF9900"));
    	}
    	
    	
    	// A choice with null or empty text is shown as an image only, with number and text hidden.
    	if(data.txt == null || data.txt.isEmpty()){
            holder.mNumber.setVisibility(View.GONE);
            holder.mText.setVisibility(View.GONE);
        	holder.mImage.setVisibility(View.VISIBLE);
        	
            holder.mImage.setImageDrawable(null);
            if(holder.bitmap != null) {
                holder.bitmap.recycle();
                holder.bitmap = null;
            }
            // 背景色
        	holder.mImage.setBackgroundColor(Color.parseColor("#FBCDD0"));
        	if(data.image.equals("ans_t.png") == true) {
        		holder.mImage.setImageResource(R.drawable.img_correct);
        	} else if(data.image.equals("ans_f.png") == true) {
        		holder.mImage.setImageResource(R.drawable.img_incorrect);
        	} else {
	        	String filename = Utils.appendingPathString(imagePath, data.image);
		        
		        // Loaded from the img folder, scaled against the screen width, and kept in the
		        // holder.
		        holder.bitmap = Utils.getBitmapFromFile(filename, Utils.getScreenWidth(commonApp), 0, false);
		        
	        	// When this app flag is set, the pink background is replaced by transparency.
	        	if(commonApp.transmissionChoiceImage == true){
	        		holder.mImage.setBackgroundColor(Color.TRANSPARENT);
	        	}
	        	holder.mImage.setImageBitmap(holder.bitmap);
        	}
    	}
    	else{
    		holder.mNumber.setVisibility(View.VISIBLE);
            holder.mText.setVisibility(View.VISIBLE);
        	holder.mImage.setVisibility(View.GONE);
        	
        	// Split on the full-width space; ct[0] becomes the index label when labels are
        	// enabled.
        	String[] ct = data.txt.split("　");
        	// <small>タグを付けてないHTMLはタグを付ける
        	if(data.txt.contains("<small>") == false) {
        		// add tag
        		data.txt = exchangeStr("<sub>", "<sub><small>", data.txt);
        		// The result is written back into data.txt, so the item itself changes, and later
        		// calls for it skip this block once it contains <small>.
        		data.txt = exchangeStr("</sub>", "</small></sub>", data.txt);
        		data.txt = exchangeStr("<sup>", "<sup><small>", data.txt);
        		data.txt = exchangeStr("</sup>", "</small></sup>", data.txt);

        		data.txt = exchangeStr("<sub>", "<sub><small>", data.txt);
        		data.txt = exchangeStr("</sub>", "</small></sub>", data.txt);
        		data.txt = exchangeStr("<sup>", "<sup><small>", data.txt);
        		data.txt = exchangeStr("</sup>", "</small></sup>", data.txt);
        	}
        	
    		// The use_choice_index string resource is parsed as a boolean; any value other than
    		// "true", ignoring case, counts as false.
    		if(Boolean.parseBoolean(commonApp.getString(R.string.use_choice_index)) == false){
    	        holder.mNumber.setVisibility(View.GONE);
    			holder.mText.setText(Html.fromHtml(data.txt));
    		}
    		else if(Boolean.parseBoolean(commonApp.getString(R.string.use_choice_index)) == true){
    			holder.mNumber.setText(ct[0]);
    			String choice_txt = Utils.trimSpace(data.txt.substring(1, data.txt.length()));
    			holder.mText.setText(Html.fromHtml(choice_txt));
    		}
    	}

        return view;
    }

	/**
	 * Copies the given positions into the adapter's own list, replacing any earlier selection; the
	 * caller's list is not kept.
	 */
	public void setSelected(ArrayList<Integer> list) {
		selectlist.clear();
		selectlist.addAll(list);
	}
	
	public void clearSelect() {
		selectlist.clear();
	}
	
	public void setAnswerType(int type) {
		answertype	= type;
	}
	
	// 自分の位置が登録されていればtrue、無ければfalse
	private boolean isSelected(int position) {
		boolean ret = false;
		for(int i = 0; i < selectlist.size(); i++) {
			if(selectlist.get(i) == position) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	
	/**
     * セルに保持するデータ.
     */
    private class ViewHolder {
    	int position;
        TextView mNumber;
        TextView mText;
        ImageView mImage;
        Bitmap bitmap;
        ImageView mSelectImage;
    }
}
