/*
 * Shows chapters and their sections as one flat list made of chapter header rows and section rows.
 * The constructor flattens the chapter list into one IndexPath per visible row. At the same time
 * it fills sectionlist with each chapter's sections that have questions. getView maps a position
 * back through its IndexPath to either the chapter title or the section's title and question
 * count. Header rows are disabled and use their own layout, and section titles are colored by
 * setViewText from the login flag, purchase state and the exercise model.
 */
package jp.melledex.MelledexApp.exercise.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChapterData;
import jp.melledex.MelledexApp.common.dto.SectionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;

public class CategoryListAdapter extends ArrayAdapter<ChapterData> {
	private Context mContext;
    private LayoutInflater layoutInflater;
	private List<ChapterData> chapterlist;
    /**
     * One entry per list row, in display order; getCount, isHeader and getView all index it by
     * adapter position, so it must stay in step with sectionlist.
     */
    private List<IndexPath> indexPathList;

    // 第x章第y項のデータを保持
    private ArrayList<ArrayList<SectionData>> sectionlist	= new ArrayList<ArrayList<SectionData>>();

	/** リストに表示するビューの種類 */
	private static final int ITEM_VIEW_TYPE_HEADER = 0; // ヘッダ用
    private static final int ITEM_VIEW_TYPE_ROW = 1; // 各行用
    
    private static final int INDEX_PATH_ROW_HEADER  = -1;  // セクションごとのヘッダから
    /**
     * Values stored in ViewHolder.type to record which layout a recycled view was inflated from;
     * they are separate from the ITEM_VIEW_TYPE values reported to the list.
     */
    private static final int CATEGORY		= 2;
    private static final int SECTION		= 1;
    
    // コンテキスト等
    private CommonApp commonApp = null;
    /**
     * Both models come from the application object and are used only by setViewText.
     */
    private ModelBasic modelbasic;
    private ModelExercise modelexercise;
    
    public CategoryListAdapter(Context context, int resource, List<ChapterData> objects) {
        super(context, resource, objects);
        mContext		= context;
        chapterlist		= objects;
    	// sectionlist is filled as a side effect of this call; its field initializer has already
    	// run, since Java runs initializers before the constructor body.
    	indexPathList	= getIndexPathList(objects);

        // The application context must be a CommonApp, or this cast throws ClassCastException.
        this.commonApp = (CommonApp) mContext.getApplicationContext();
        modelbasic = commonApp.getModelBasic();
        modelexercise = commonApp.getModelExercise();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return indexPathList.size();
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            return -1;
        }
        return -1;
    }

    // リストの各行の View の種類
    @Override
    public int getViewTypeCount() {
        return 2; // ヘッダと各行
    }

    // 行ごとの View の種類を ITEM_VIEW_TYPE_ROW/ITEM_VIEW_TYPE_HEADER のいずれかにする
    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        } else {
            return ITEM_VIEW_TYPE_ROW;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers return false, so the list treats chapter titles as rows that cannot be clicked
        // or selected.
        if (isHeader(position)) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * Example: chapter 0 with sections whose questioncount are 3, 0 and 5 yields (0,-1), (0,0) and
     * (0,1), and sectionlist[0] holds the first and third sections. So row indexes the filtered
     * list, not obj.sectionlist.
     */
    private List<IndexPath> getIndexPathList(List<ChapterData> objects){
    	List<IndexPath> indexPathList	= new ArrayList<IndexPath>();

        for (int i = 0; i < objects.size(); i++) {
            // 章を加える(ヘッダ)
        	IndexPath indexPath = new IndexPath();
        	indexPath.section	= i;
            indexPath.row		= INDEX_PATH_ROW_HEADER;
            indexPathList.add(indexPath);

            // Counts only kept sections, so row numbers have no gaps where zero-question sections
            // were skipped.
            int row_count = 0;
            ChapterData obj	= objects.get(i);
            
            ArrayList<SectionData> sectionArray	= new ArrayList<SectionData>();
            // 節を加える
            for (int j = 0; j < obj.sectionlist.size(); j++) {
            	// 問題数が0の節は表示しない
            	SectionData sectionData = obj.sectionlist.get(j);
            	if(sectionData.questioncount == 0) continue;

            	indexPath	= new IndexPath();
                indexPath.section	= i;
                indexPath.row		= row_count;
                indexPathList.add(indexPath);
                
                row_count++;
                
                // 各節のデータを入れておく
                sectionArray.add(sectionData);
            }
            // Added even when empty, so sectionlist index i always lines up with chapter i.
            sectionlist.add(sectionArray);
        }
        return indexPathList;
    }

    private boolean isHeader(int position) {
        return isHeader(indexPathList.get(position));
    }
    
    private boolean isHeader(IndexPath indexPath) {
        return INDEX_PATH_ROW_HEADER == indexPath.row;
    }

    /**
     * インデックスパス用データクラス
     *
     */
    public class IndexPath {
        public int section;
        public int row;
    }
    
    
    /**
     * リストアイテムの View を生成するメソッド.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 位置から IdenxPath を取得
        IndexPath indexPath = indexPathList.get(position);
        // Header rows and section rows both find their chapter through section.
        ChapterData chapterData		= chapterlist.get(indexPath.section);
        
        View v;
        if (isHeader(indexPath)) { // ヘッダ
            ViewHolder holder;
            if (convertView == null) {
                holder	= new ViewHolder();
                v		= layoutInflater.inflate(R.layout.categorylist_section, null);
                
                holder.mText	= (TextView) v.findViewById(R.id.section_text);
                holder.type		= SECTION;
                
                v.setTag(holder);
            } else {
                Object obj = convertView.getTag();
                holder		= (ViewHolder)obj;
                // A recycled view whose holder says CATEGORY has the row layout, so a header
                // layout is inflated instead of reusing it.
                if(holder.type != SECTION){
                    v		= layoutInflater.inflate(R.layout.categorylist_section, null);
                    
                    holder.mText	= (TextView) v.findViewById(R.id.section_text);
                    holder.type		= SECTION;
                    
                    v.setTag(holder);
                } else {
	                v = convertView;
                }
            }

	        holder.mText.setText(chapterData.title);
        } else { // 各行
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                v = layoutInflater.inflate(R.layout.categorylist_row, null);

                holder.type = CATEGORY;
                holder.mText = (TextView) v.findViewById(R.id.txt_title);
                holder.mNumber = (TextView) v.findViewById(R.id.txt_number);
                
                v.setTag(holder);
            } else {
                Object obj	= convertView.getTag();
                holder		= (ViewHolder)obj;
                // Same check in the other direction: a recycled header view cannot show a section
                // row.
                if(holder.type != CATEGORY){
                    v		= layoutInflater.inflate(R.layout.categorylist_row, null);
                    
                    holder.type		= CATEGORY;
                    holder.mText	= (TextView) v.findViewById(R.id.txt_title);
                    holder.mNumber	= (TextView) v.findViewById(R.id.txt_number);
                    
                    v.setTag(holder);
                } else {
                    v = convertView;
                }
            }
            
            // row indexes the per-chapter list filtered in getIndexPathList, which skips sections
            // with no questions.
            SectionData sectiondata = sectionlist.get(indexPath.section).get(indexPath.row);
            
            holder.mText.setText(sectiondata.title);
            holder.mNumber.setText(String.valueOf(sectiondata.questioncount));
            
            // Chapter and section numbers are stored as strings on the row view under resource-id
            // keys, so code holding the view can read them back.
            v.setTag(R.string.category_chapter, String.valueOf(chapterData.chapternumber));
            v.setTag(R.string.category_section, String.valueOf(sectiondata.sectionnumber));
            
            setViewText(holder.mText, String.valueOf(chapterData.chapternumber), String.valueOf(sectiondata.sectionnumber));
            
        }
        return v;
    }

    // テキストの色設定
    public void setViewText(TextView v, String chapternumber, String sectionnumber) {
        // The color is left unchanged when the stored "islogin" flag is true or when modelbasic
        // reports a purchase. Otherwise the section's question list is built at the current level,
        // and the title is grayed when the first question's zero-based position reaches the
        // threshold.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean islogin = Boolean.valueOf(sp.getBoolean("islogin", false));
        if(islogin && sp.contains("islogin") == true) {
        	// ログイン時は購入状態にかかわらず色を変えない
        } else {
            // 購入しているか
            if(modelbasic.checkPurchase() == false) {
                // グレーアウト
                modelexercise.createQuestionList(chapternumber, sectionnumber, modelexercise.currentlevel);
                // Example: if questionPositionToNumber returns 16, pos is 15; with the 15
                // threshold the title turns gray, with 30 it stays black.
                int pos = modelexercise.questionPositionToNumber(chapternumber, sectionnumber, "1") - 1;
                int count = 0;
                // The threshold depends only on the productdir string resource.
                if(mContext.getString(R.string.productdir).equals("hs23gr")) {
                    count = 15;
                } else {
                    count = 30;
                }
                if(pos >= count) {
                    // グレーに染める
                    v.setTextColor(Color.parseColor("#c0c0c0"));
                } else {
                    // 黒
                    v.setTextColor(Color.parseColor("#000000"));
                }
            }
        }
    }
    
    /**
     * セルに保持するデータ.
     */
    private class ViewHolder {
        /**
         * SECTION or CATEGORY, checked before a convertView is reused.
         */
        int type;
        TextView mText;
        TextView mNumber;
    }

}
