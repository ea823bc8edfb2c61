/*
 * Shows the current question's comment list from modelexercise.questiondata.commentlist as a
 * popup. Entries of type 0 become HTML text and all others become images loaded from the exercise
 * image folder. onCreateView builds the rows and keeps each decoded bitmap in arr_bmp, and
 * onDestroy detaches the ImageView and recycles every bitmap. A one-time layout callback sizes the
 * scroll area to two-thirds of the screen height.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.CommentData;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.BackButtonEventListener;
import jp.melledex.MelledexApp.common.utils.Utils;

public class CommentDialogFragment extends DialogFragment{
	
	//アプリケーション関連
	private CommonApp commonApp;
	private Context context;
	private ModelExercise modelexercise;
	private View rootView;

	/**
	 * This guard keeps the layout listener from resizing again on later layout passes.
	 */
	private boolean callGlobal = false;

	private ImageButton closebtn = null;
	private ImageView imageview = null;

	private ArrayList<Bitmap> arr_bmp = new ArrayList<Bitmap>();
	/**
	 * bm holds only the most recent bitmap; arr_bmp holds every bitmap for recycling.
	 */
	private Bitmap bm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Popup2);
	}

	@Override
	public void onDestroy() {
		// rootView and closebtn are dereferenced without a check, so this requires that
		// onCreateView has run.
		rootView.setOnKeyListener(null);
		closebtn.setOnClickListener(null);
		if (imageview != null){
			imageview.setImageDrawable(null);
		}
		for (int i = 0 ; i < arr_bmp.size() ; i++){
			Bitmap bm = arr_bmp.get(i);
			if (bm != null) bm.recycle();
		}
		super.onDestroy();
	}

	/**
	 * 文字置換
	 * @param src 置換対象の正規表現
	 * @param dest 置換後の文字列
	 * @param target 対象文字列
	 * @return 置換後文字列
	 */
	private String exchangeStr(String src, String dest, String target){
		// src is compiled as a regex on every call, and in dest the characters $ and \ have
		// special meaning to replaceAll.
		Pattern p = Pattern.compile(src);
		Matcher m = p.matcher(target);
		String ret = m.replaceAll(dest);
		return ret;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		commonApp = (CommonApp) getActivity().getApplicationContext();
		modelexercise = commonApp.getModelExercise();
		context = getActivity().getApplicationContext();
		
		rootView = inflater.inflate(R.layout.comment_fragment, container, false);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (callGlobal == false){
					callGlobal = true;
					
					ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scroll);
					// Integer division happens before the multiply: a height of 1920 gives 640
					// then 1280, and 1000 gives 333 then 666.
					int scrollheight = commonApp.getCommonAppData().getHeightPixels() / 3 * 2;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							scrollheight);
					// The same 2 dp value in pixels is used for the left and right margins.
					int left = Utils.dpToPixel(context, 2.0f);
					params.setMargins(left, 0, left, 0);
					scroll.setLayoutParams(params);
				}
			}
        });
		
		//コメント取得
		ArrayList<CommentData> commentlist = modelexercise.questiondata.commentlist;

		//コメントビュー取得
		LinearLayout ll_comments = (LinearLayout) rootView.findViewById(R.id.comments);

		//コメントデータまわす
		for (CommentData data : commentlist){

			// Only type 0 is text; any other value is loaded as an image file.
			if (data.type == 0)
			{	//テキストの場合
				TextView tv = (TextView) inflater.inflate(R.layout.comment_text, null);

				//改行と上付き、下付き文字
				String txt = data.txt;
				//改行
				txt = exchangeStr("\\n", "<br/>", txt);
				//上付き
				txt = exchangeStr("<sup>", "<sup><small>", txt);
				//下付き
				txt = exchangeStr("<sub>", "<sub><small>", txt);
				//下付き
				txt = exchangeStr("</sub>", "</small></sub>", txt);
				//上付き
				txt = exchangeStr("</sup>", "</small></sup>", txt);

				//テキストセット
				tv.setText(Html.fromHtml(txt));

				//コメントエリアに追加
				ll_comments.addView(tv);
			}
			else
			{	//画像の場合
				ImageView iv = (ImageView) inflater.inflate(R.layout.comment_image, null);

				String path = Utils.appendingPathString(Utils.getExerciseDir(context) + "/img", data.image);
				// The image is scaled to the screen width, and each bitmap is added to arr_bmp so
				// onDestroy can free it.
				bm = Utils.getBitmapFromFile(path, Utils.getScreenWidth(commonApp), 0, true);
				iv.setImageBitmap(bm);
				arr_bmp.add(bm);

				//コメントエリアに追加
				ll_comments.addView(iv);
			}

		}
		
		rootView.setOnKeyListener(new BackButtonEventListener());
		// The root must be focusable in touch mode for its key listener to receive key events.
		rootView.setFocusableInTouchMode(true);

		//ボタン
		closebtn = (ImageButton)rootView.findViewById(R.id.btn_close);
		closebtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dismiss();
			}
		});

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
 		// The dialog uses the same popup theme with a full-screen transparent window. Outside taps
 		// and framework cancel are both turned off, so the close button is the built-in way to
 		// dismiss.
 		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Popup2);
		dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_Popup2;
		dialog.setContentView(R.layout.comment_fragment);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		setCancelable(false);

		return dialog;
	}
	
}
