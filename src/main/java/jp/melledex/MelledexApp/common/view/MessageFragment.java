/*
 * Displays a score message image chosen by the "messagetype" argument and closes its
 * MessageActivity when OK is tapped. onCreate reads the type and sets the application's
 * isShowMessage flag. onCreateView decodes the matching drawable, picking the scaled variant from
 * the stored screen size and density, and wires the OK button. That button clears the flag, calls
 * eventRefreshAID on the basic model and closes the activity. onDestroy detaches the listeners and
 * recycles the bitmap.
 */
package jp.melledex.MelledexApp.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.utils.BackButtonEventListener;
import jp.melledex.MelledexApp.common.utils.Utils;

public class MessageFragment extends Fragment{
	
	private Context				context;
	private MessageActivity		parent;
	private CommonApp           commonApp;
	private View				rootView = null;
	private ImageButton okbtn = null;
	private ImageView messageImage = null;
	/**
	 * Owned by this fragment: it is decoded in onCreateView and recycled in onDestroy after the
	 * image view lets go of it.
	 */
	private Bitmap bm = null;
	
	private int 				messagetype		=	0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		messagetype = args.getInt("messagetype");
		
		commonApp = ((CommonApp)getActivity().getApplicationContext());
	    context = getActivity().getApplicationContext();
	    // Marks that a message is on screen; only the OK button clears it.
	    commonApp.isShowMessage = true;
	    
		// A retained instance keeps its fields across configuration changes, so onDestroy runs
		// only when the fragment is really removed.
		setRetainInstance(true);
	}

	// アクティビティへのアタッチ時処理
	@Override
    public void onAttach(Activity activity) {
        // The cast means this fragment works only inside MessageActivity; the OK handler relies on
        // this stored parent.
        parent = (MessageActivity)activity;
        super.onAttach(activity);
    }

	@Override
    public void onDestroy() {
		rootView.setOnKeyListener(null);
		okbtn.setOnClickListener(null);
		if (messageImage != null) {
			// The image view is cleared first so it never draws a recycled bitmap.
			messageImage.setImageBitmap(null);
		}
		if (bm != null) {
			bm.recycle();
			bm = null;
		}
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_fragment, container, false);
        
        // OKボタン
        okbtn = (ImageButton)rootView.findViewById(R.id.btn_ok);
        okbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                commonApp.isShowMessage = false;
                commonApp.getModelBasic().eventRefreshAID();
                parent.close();
            }
        });
          
        messageImage = (ImageView)rootView.findViewById(R.id.img_message);
		bm = Utils.getBitmapFromResource(context, getResourceId(messagetype));
		messageImage.setImageBitmap(bm);
        // バックボタン無効
    	rootView.setOnKeyListener(
    			new BackButtonEventListener());
    	// Being focusable in touch mode lets the root view receive key events, so the back-key
    	// listener can act.
    	rootView.setFocusableInTouchMode(true);        
        return rootView;
    }
    private int getResourceId(int messagetype) {
    	
		// Stays 0 for any type outside the four score constants.
		int resourceId = 0;
		boolean isSmallScale = false;
		// Normal-size screens up to xhigh density, and large screens up to high density, use the
		// small "_s" images. For example, a large screen at xhigh density fails both checks and
		// gets the full-size image.
		if ((this.commonApp.getCommonAppData().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_NORMAL) && (this.commonApp.getCommonAppData().getDensityDpi() <= DisplayMetrics.DENSITY_XHIGH)) {
			isSmallScale = true;
		}
		if ((isSmallScale == false) && (this.commonApp.getCommonAppData().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE) && (this.commonApp.getCommonAppData().getDensityDpi() <= DisplayMetrics.DENSITY_HIGH)) {
			isSmallScale = true;
		}
		
		switch (messagetype) {
		case CommonApp.MSG_SCORE40:
			if (isSmallScale) {
				resourceId = R.drawable.img_score0to40_s;
			} else {
				resourceId = R.drawable.img_score0to40;
			}
			break;
		case CommonApp.MSG_SCORE70:
			if (isSmallScale) {
				resourceId = R.drawable.img_score40to70_s;
			} else {
				resourceId = R.drawable.img_score40to70;
			}
			break;
		case CommonApp.MSG_SCORE90:
			if (isSmallScale) {
				resourceId = R.drawable.img_score70to90_s;
			} else {
				resourceId = R.drawable.img_score70to90;
			}
			break;
		case CommonApp.MSG_SCORE100:
			if (isSmallScale) {
				resourceId = R.drawable.img_score100_s;
			} else {
				resourceId = R.drawable.img_score100;
			}
			break;

		}
    	return resourceId;
    	
    }
}
