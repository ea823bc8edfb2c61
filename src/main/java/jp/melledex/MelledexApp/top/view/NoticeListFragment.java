/*
 * Shows notices from the shared ModelBasic in a list. onCreate loads the list before the view
 * exists, and the adapter and tap handler both index that same list, so positions match. Tapping a
 * notice with a non-empty link opens it with ACTION_VIEW. The back button and onBackPressed both
 * mark the notices confirmed and then close the activity.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.top.adapter.NoticeListAdapter;

/** お知らせ画面のFragment */
public class NoticeListFragment extends BaseListFragment {

	private NoticeListAdapter adapter = null;
	private NoticeActivity parent;
	private ArrayList<NoticeData> noticelist;
	private CommonApp commonApp;
	private Context context;
	private ModelBasic modelbasic;
	private ListView listview = null;
	private Button leftbtn = null;

	// ライフサイクル
	/** アクティビティ生成時の処理を記述する。(コンストラクタ) */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
		commonApp = (CommonApp) getActivity().getApplicationContext();
		// 共通データよりモデルクラスを取得
		modelbasic = commonApp.getModelBasic();
		// ModelBasicからお知らせ一覧を取得
		modelbasic.getNoticeList();
		// 通知一覧情報を保持しておく
		noticelist = modelbasic.noticelist;
	}
	
	/** アクティビティが関連づけられる時の処理を記述する。 */
	public void onAttach(Activity activity) {
		parent = (NoticeActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		// leftbtn is assigned in onCreateView, which therefore has to have run before this.
		leftbtn.setOnClickListener(null);
		if(this.listview != null){
			this.listview.setAdapter(null);
			this.listview = null;
		}
		if(this.adapter != null){
			this.adapter.clear();
			this.adapter = null; 
		}
		super.onDestroy();
	}

	// ・Viewを作成・破棄する
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// 対応するレイアウトを設定する
        View view = inflater.inflate(R.layout.notice_fragment, container, false);

        // 右ボタンは非表示に
		Button rightbtn = (Button) view.findViewById(R.id.notice_titlebar).findViewById(R.id.right_btn);
		// This screen uses only the left title bar button, as a back button.
		rightbtn.setVisibility(View.GONE);

        // 戻るボタンのリスナ登録
        leftbtn = (Button) view.findViewById(R.id.notice_titlebar).findViewById(R.id.left_btn);
        leftbtn.setText(R.string.str_back);
		leftbtn.setOnClickListener(new 	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// お知らせを確認済みにする
				modelbasic.confirmedNoticeData();
				// 画面を閉じる
				parent.close();
			}
		});

		// タイトルをセット
		TextView title = (TextView) view.findViewById(R.id.notice_titlebar).findViewById(R.id.title);
		title.setText(R.string.str_notice);

		// リスト情報のセット
		// ----カスタムアダプタの情報をリストに設定
		adapter = new NoticeListAdapter(context,0,noticelist);

		// ----リストビューにアダプタを設定
		this.listview = (ListView) view.findViewById(android.R.id.list);
		this.listview.setAdapter(adapter);

		return view;
	}

	@Override
	// リストタップ時の処理
	public void onListItemClick(ListView l, View v, int position,long id) {
		// 選択されたお知らせを取得
		NoticeData noticeData = noticelist.get(position);
		// リンク情報にURLが指定されていればリンクを開く
		if (!noticeData.link.isEmpty()) {
			// Parsed and opened as given; a notice with an empty link does nothing on tap.
			Uri uri = Uri.parse(noticeData.link);
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(in);
		}
	}

	public void onBackPressed(){
		// Runs the same listener as the title bar button, so the hardware back key also marks the
		// notices confirmed before closing.
		leftbtn.performClick();
	}
}
