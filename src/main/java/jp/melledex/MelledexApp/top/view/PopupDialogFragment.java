/*
 * Shows one notice from the model's notice list as a full-screen popup with a transparent
 * background that the user cannot cancel. onCreate reads the "index" argument and caches the app
 * and model. onCreateView then uses that index to pick the notice, fill in its message and wire up
 * the close and detail buttons. Closing can mark the notice as displayed, then tells the model the
 * popup closed and dismisses it. The detail button opens the notice's link in an external viewer.
 * After the first layout pass, the scroll area's height is fixed once at three fifths of the
 * screen height.
 */
package jp.melledex.MelledexApp.top.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.NoticeData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.utils.Utils;

public class PopupDialogFragment extends DialogFragment{
	/**
	 * Position in modelbasic.noticelist, taken from the "index" argument; a missing key reads as
	 * 0.
	 */
	private int popupindex;
	private NoticeData noticedata;

	private ImageButton closebtn = null,detailbtn = null;
	private ModelBasic modelbasic;
	private CommonApp commonApp;
	private Context context;
	/**
	 * Set on the first global layout callback so the scroll view is resized only once; resizing
	 * triggers another layout pass, which would otherwise repeat the work on every callback.
	 */
	private boolean callGlobal = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonApp = (CommonApp) getActivity().getApplicationContext();
        modelbasic = commonApp.getModelBasic();
        context = getActivity().getApplicationContext();

        // getArguments() must return a bundle here; onCreateView later reads the notice at this
        // position.
        popupindex = getArguments().getInt("index");

        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Popup);
    }

    @Override
    public void onDestroy(){
    	closebtn.setOnClickListener(null);
    	detailbtn.setOnClickListener(null);

    	super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.popup_fragment, container, false);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!(callGlobal)){
					callGlobal = true;
					ScrollView s = (ScrollView)rootView.findViewById(R.id.scroll);
			        // The integer division happens first, so a 1920 px screen gives 384 * 3 = 1152
			        // px, and a 1001 px screen gives 200 * 3 = 600 px.
			        int height = (commonApp.getCommonAppData().getHeightPixels() / 5) * 3;

			        LinearLayout.LayoutParams lprm = new LinearLayout.LayoutParams(
			    			LinearLayout.LayoutParams.MATCH_PARENT, height);
			        int marginsize = Utils.dpToPixel(context, 2.0f);
			    	lprm.setMargins(marginsize, 0, marginsize, 0);
			        s.setLayoutParams(lprm);
				}
			}
		});

        noticedata = modelbasic.noticelist.get(popupindex);

        TextView t = (TextView)rootView.findViewById(R.id.message);
        t.setText(noticedata.txt);

        // Consumes only the back key's down event, so back cannot close the popup; up events and
        // other keys return false and pass through. setFocusableInTouchMode below lets the root
        // view take focus and receive key events.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
               	 return true;
                }
                return false;
            }
        });
        rootView.setFocusableInTouchMode(true);

        closebtn = (ImageButton)rootView.findViewById(R.id.btn_close);
        closebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The checkbox is read at click time; when it is checked, the notice id is
				// recorded before eventClosePopup runs, and dismiss comes last.
				CheckBox c = (CheckBox)rootView.findViewById(R.id.cb_display);

				if(c.isChecked()){
					//非表示のフラグをセットする。
					modelbasic.setNoticeDisplayed(noticedata.noticeid);
				}

				//モデルにクローズしたことを伝える。
				modelbasic.eventClosePopup();

				//フラグメントを消してください
				dismiss();
			}
		});


        detailbtn = (ImageButton)rootView.findViewById(R.id.btn_details);
        // With no link the button is hidden; the click handler repeats the check anyway.
        if((noticedata.link == null) || (noticedata.link.isEmpty())){
        	detailbtn.setVisibility(View.GONE);
        }
        detailbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if((noticedata.link != null) && (!(noticedata.link.isEmpty()))){
					Uri uri = Uri.parse(noticedata.link);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			}
		});


        return rootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the popup theme and animation, fills the window and has a transparent
        // background, so only the inflated layout shows; neither outside touches nor, with
        // setCancelable(false), a cancel closes it.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Popup);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_Popup;
        dialog.setContentView(R.layout.popup_fragment);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

}
