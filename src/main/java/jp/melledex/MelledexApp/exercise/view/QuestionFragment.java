/*
 * Shows exercise and test questions one at a time on the two alternating pages of a ViewFlipper,
 * lets the user pick choices, grades the pick, and plays a sound and a character animation for the
 * result. onCreate reads the position from the shared ModelExercise and builds five footer
 * fragments whose button callbacks lead into goNext, goPrev, showResult and showComment.
 * onCreateView wires the views and fills page 0 through setQuestionData. Moving between questions
 * flips currentpagenum between 0 and 1 and refills the incoming page, crossing into another
 * section's question list when the model's currentindex runs past either end. The shared
 * modelexercise.clickevent flag blocks overlapping taps: each handler sets it, and each finished
 * action or dismissed dialog clears it.
 */
package jp.melledex.MelledexApp.exercise.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ChoiceData;
import jp.melledex.MelledexApp.common.dto.QuestionData;
import jp.melledex.MelledexApp.common.dto.QuestionInfoData;
import jp.melledex.MelledexApp.common.dto.QuestionListData;
import jp.melledex.MelledexApp.common.dto.SectionData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.model.ModelExercise;
import jp.melledex.MelledexApp.common.utils.CustomDialogClickListener;
import jp.melledex.MelledexApp.common.utils.Utils;
import jp.melledex.MelledexApp.common.view.AlertDialogFragment;
import jp.melledex.MelledexApp.common.view.BaseFragment;
import jp.melledex.MelledexApp.common.view.MessageActivity;
import jp.melledex.MelledexApp.exercise.adapter.ChoiceListAdapter;

/** 
 * 問題画面を表示
 * 
 * Fragment
 */
public class QuestionFragment extends BaseFragment implements AlertDialogFragment.DialogButtonClickListener,
	Animation.AnimationListener, ExerciseConfigDialogFragment.OnSyncConfigListener {
	
	/**
	 * Application object, cast in onCreate; source of both models, the screen metrics and the
	 * isShowMessage flag.
	 */
	private CommonApp commonApp;
	/**
	 * Shared exercise model; its questiondata, currentindex, maxcount, exerciselist and clickevent
	 * fields are read and written throughout this class.
	 */
	private ModelExercise modelexercise;
	private ModelBasic modelbasic;
	/**
	 * Adapter for page 0's list; setQuestionData replaces it for each new question shown on that
	 * page.
	 */
	private ChoiceListAdapter adapter1 = null;
	/**
	 * Adapter for page 1's list, handled the same way as adapter1.
	 */
	private ChoiceListAdapter adapter2 = null;
	private Context context;
	/**
	 * Which flipper page (0 or 1) holds the question on screen; it picks the list, adapter and
	 * views used by most methods.
	 */
	private int currentpagenum = 0;
	/**
	 * Zero-based position of the shown question: across the whole level in exercise mode, or an
	 * index into exerciselist in test mode.
	 */
	private int questionindex = 0;
	
	/**
	 * Set in onCreateView from getQuestionCount in exercise mode or from exerciselist's size
	 * otherwise; compared with questionindex to detect the last question.
	 */
	private int totalquestioncount;	//合計の問題数
	
	private View rootView;
	private ViewFlipper viewflipper;
	
	private SoundPool mSoundPool;
	/**
	 * Positions of the tapped choices in the current list; holds at most one entry when answertype
	 * is 0, and is cleared for each new question.
	 */
	private ArrayList<Integer> selectedrow = new ArrayList<Integer>();
	/**
	 * Copied from the question's type; 0 means a single answer, any other value allows several
	 * selections.
	 */
	private int answertype = 0;
	/**
	 * Makes the global layout handler run its height adjustment only on its first call.
	 */
	private boolean callGlobal = false;
    private int correctSoundId;
    private int incorrectSoundId;
    /**
     * Still image of the last animation frame; recycled before every replacement and in onDestroy.
     */
    private Bitmap bm = null;
    /**
     * Decoded question picture; recycled before a new one is loaded.
     */
    private Bitmap bm_question = null;
    private ImageView animeiv = null;
	private LinearLayout animationview = null;
	private ImageView questionimage = null;
	/**
	 * Points at listview1 or listview2, whichever belongs to the current page; setQuestionData
	 * reassigns it.
	 */
	private ListView listview = null;
	
	/**
	 * The three preference flags loaded by getPreferences and reloaded by onSyncConfig.
	 */
	private boolean sound;
	private boolean chaptermove;
	private boolean anime;
	
	private ImageButton leftbtn = null;
	private ImageButton rightbtn = null;
	private ListView listview1 = null;
	private ListView listview2 = null;
	private ImageButton checkbutton = null;
	/**
	 * Check mark state of the current question, seeded from the question data and toggled by
	 * checkbutton.
	 */
	private boolean checked;
	
	private ImageButton expandbutton = null;
	/**
	 * Expand state set by adjustQuestionHight: 0 content fits so the button is hidden, 1 collapsed
	 * with a down button, 2 fully expanded with an up button.
	 */
	private int expand = 0;
	/**
	 * Mode read in onCreate; FUNC_EXERCISE and FUNC_TEST are the values tested, and a few branches
	 * treat every non-test mode alike.
	 */
	private int currentFunction;
	
	private int densityDpi;	//画面解像度
	private int screenSize;	//画面インチ数
	
	/**
	 * Set true when the last test question is graded; the still-image step then saves and scores
	 * the test.
	 */
	private boolean finishtest;	//最後の問題まで答えたか？
	/**
	 * True after showComment trimmed the list to correct choices, so collapsing does not rebuild
	 * the full list.
	 */
	private boolean showcomment = false;
	
	/**
	 * Footers: 1 before answering and 2 after answering in non-test modes; 3 before answering, 4
	 * after a non-last answer and 5 after the last answer in test mode.
	 */
	private QuestionControl1Fragment fragment1 = null;
	private QuestionControl2Fragment fragment2 = null;
	private QuestionControl3Fragment fragment3 = null;
	private QuestionControl4Fragment fragment4 = null;
	private QuestionControl5Fragment fragment5 = null;
	
	private static final int PREV = 0;
	private static final int NEXT = 1;
	/**
	 * Direction of the pending move, kept so onPositiveClick can finish it after the chapter-move
	 * dialog is confirmed.
	 */
	private int slidedirect;
	
	/**
	 * Decoded frames of the result animation; the frame array resources must hold no more than 15
	 * items, one slot per frame.
	 */
	private Bitmap[] arr_bmp = new Bitmap[15];		//for animation
	private String titlestring = "";
	
	/**
	 * Owning activity, set in onAttach; used for close, showTestResult and moveToEntry.
	 */
	private QuestionActivity parent = null;
    
    /**
     * 親アクティビティを保持
     * @param activity
     *            接続されるアクティビティ
     */
    @Override
    public void onAttach(final Activity activity) {
		// The cast means this fragment may only be attached to a QuestionActivity, otherwise it
		// throws ClassCastException.
		this.parent = (QuestionActivity)activity;
		super.onAttach(activity);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        commonApp = (CommonApp)getActivity().getApplicationContext();
        modelexercise = commonApp.getModelExercise();
        // The application context is kept for preferences, sounds, adapters and bitmap loading
        // because it outlives the activity.
        context = getActivity().getApplicationContext();
        modelbasic = commonApp.getModelBasic();
        densityDpi = commonApp.getCommonAppData().getDensityDpi();
        screenSize = commonApp.getCommonAppData().getScreenSize();
        
        //Fragmentの現在のMODEを取得： 2:演習, 5:試験
        currentFunction = commonApp.getCommonAppData().getCurrentFunction();
        
        // questionPositionToNumber gives a 1-based number, so 1 is subtracted; for example
        // question number 12 becomes index 11.
        if(currentFunction == CommonApp.FUNC_EXERCISE){
			//現在の問題番号
			questionindex = modelexercise.questionPositionToNumber(modelexercise.questiondata.chapternumber,
					modelexercise.questiondata.sectionnumber, modelexercise.questiondata.questionnumber) - 1;
        }else{
			//作成されている問題リスト中の何番目の問題か
			questionindex = modelexercise.currentindex;
        }
        
        // Preferences are read before any view is built, because setQuestionData and showResult
        // depend on them.
        getPreferences();
        
		// All five footers are made here so onCreateView can show fragment1 or fragment3 right
		// away and the others can be swapped in later.
		initQuestionControl1Fragment();
		initQuestionControl2Fragment();
		initQuestionControl3Fragment();
		initQuestionControl4Fragment();
		initQuestionControl5Fragment();
		
        // Clears every frame slot so the recycle loops only touch bitmaps decoded for this
        // fragment.
        int len = arr_bmp.length;
        for (int i = 0; i < len; i++)
        	arr_bmp[i] = null;
	}
	//----------------------------------End onCreate()-------------------------------------
	
	
	private void initQuestionControl1Fragment() {
		/** 
		 * fragment1の次へ、前へ、結果を見るボタンのリスナ
		 * 一番初期の時に表示
		 */
		fragment1 = new QuestionControl1Fragment();
		// Each handler checks and sets clickevent, so a second tap while an action or dialog is
		// pending is ignored; the action or dialog callback clears it again.
		fragment1.setQuestionControl1Listener(new QuestionControl1Fragment.OnClick() {
			
			@Override
			public void onClickNext() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	goNext();
		        }
			}
			
			@Override
			public void onClickPrev() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	goPrev();
		        }
			}
			
			@Override
			public void onClickDone() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	showResult();
		        }
			}
		});
	}
	
	private void initQuestionControl2Fragment() {
		/**
		 * fragment2の次へ、前へ、解説ボタンのイベント
		 * 正誤判定後に表示される
		 */
		fragment2 = new QuestionControl2Fragment();
		// Footer shown after an answer in non-test modes; same guard as fragment1, with Detail
		// opening the explanation.
		fragment2.setQuestionControl2Listener(new QuestionControl2Fragment.OnClick() {
			
			@Override
			public void onClickNext() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	goNext();
		        }
			}
			
			@Override
			public void onClickPrev() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	goPrev();
		        }
			}
			
			@Override
			public void onClickDetail() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	showComment();
		        }
			}
		});
	}
	
	private void initQuestionControl3Fragment() {
		/**
		 * 試験モード時の選択後の表示
		 */
		fragment3 = new QuestionControl3Fragment();
		// Test-mode footer before an answer; its only action grades the selection.
		fragment3.setQuestionControl3Listener(new QuestionControl3Fragment.OnClick() {
			
			@Override
			public void onClickDone() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	showResult();
		        }
			}
		});
	}
	
	private void initQuestionControl4Fragment() {
		/**
		 * 試験モードの正解解説後のボタン表示
		 */
		fragment4 = new QuestionControl4Fragment();
		// Test-mode footer after grading a question that is not the last; there is no previous
		// button in test mode.
		fragment4.setQuestionControl4Listener(new QuestionControl4Fragment.OnClick() {
			
			@Override
			public void onClickNext() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	goNext();
		        }
			}
			
			@Override
			public void onClickDetail() {
		        if(!modelexercise.clickevent){
		        	modelexercise.clickevent = true;
		        	showComment();
		        }
			}
		});
	}
	
	private void initQuestionControl5Fragment() {
		/**
		 * 試験モードの結果Fragment
		 */
		fragment5 = new QuestionControl5Fragment();
		// Final test footer; unlike the others these two handlers do not check or set clickevent.
		fragment5.setQuestionControl5Listener(new QuestionControl5Fragment.OnClick() {
			
			@Override
			public void onClickNext() {
				parent.showTestResult();
			}
			
			@Override
			public void onClickDetail() {
				showComment();
			}
		});
	}
	
	private void getPreferences(){
		// Every key defaults to true when it has not been saved yet.
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		sound = prefs.getBoolean("sound", true);
		chaptermove = prefs.getBoolean("chaptermove", true);
		anime = prefs.getBoolean("anime", true);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // The pool allows one stream at a time and exists only between onResume and onPause;
        // showResult plays the IDs loaded here.
        mSoundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        correctSoundId = mSoundPool.load(context, R.raw.correct, 0);
        incorrectSoundId = mSoundPool.load(context, R.raw.incorrect, 0);
    }
	
	@Override
	public void onPause(){
		super.onPause();
		// Releasing here pairs with the creation in onResume, so a resumed fragment always has a
		// fresh pool.
		mSoundPool.release();
	}
    
	@Override
	public void onDestroy() {
		// These fields are set in onCreateView, so teardown relies on the view having been
		// created.
		leftbtn.setOnClickListener(null);
		rightbtn.setOnClickListener(null);
		checkbutton.setOnClickListener(null);
		checkbutton.setImageDrawable(null);
		expandbutton.setOnClickListener(null);
		expandbutton.setImageDrawable(null);
		rootView.setOnKeyListener(null);
		viewflipper.setOnTouchListener(null);
		animationview.setOnTouchListener(null);
		
		// Dropping the footer references lets them be collected with this fragment.
		if(fragment1!=null){
			fragment1 = null;
		}
		if(fragment2!=null){
			fragment2 = null;
		}
		if(fragment3!=null){
			fragment3 = null;
		}
		if(fragment4!=null){
			fragment4 = null;
		}
		if(fragment5!=null){
			fragment5 = null;
		}
		
		// Detaching listeners and adapters keeps the lists from referring back to this fragment
		// after it is gone.
		if(listview1!=null){
			listview1.setOnTouchListener(null);
			listview1.setOnItemClickListener(null);
			listview1.setAdapter(null);
			listview1 = null;
		}
		if(listview2!=null){
			listview2.setOnTouchListener(null);
			listview2.setOnItemClickListener(null);
			listview2.setAdapter(null);
			listview2 = null;
		}
        if(adapter1 != null){
        	adapter1.clear();
        	adapter1 = null;
        }
        if(adapter2 != null){
        	adapter2.clear();
        	adapter2 = null;
        }
        if(animeiv!=null){
        	animeiv.setBackgroundDrawable(null);
        	animeiv.setImageDrawable(null);
        }
		// Recycles every bitmap this fragment decoded: the still image, all animation frames and
		// the question picture.
		if(bm!=null){
			bm.recycle();
			bm = null;
		}
		int len = arr_bmp.length;
        for (int i = 0; i < len; i++){
			if(arr_bmp[i]!=null){
				arr_bmp[i].recycle();
			}
			arr_bmp[i] = null;
        }
        
        if(questionimage != null){
        	questionimage.setImageDrawable(null);
        }
        if(bm_question != null){
        	bm_question.recycle();
        	bm_question = null;
        }
        
		// Resets the shared model flags so the next screen that uses ModelExercise starts with
		// taps enabled.
		modelexercise.running = false;
		modelexercise.clickevent = false;
		super.onDestroy();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires every listener, then shows the first question on page 0.
        rootView = inflater.inflate(R.layout.question_fragment, container, false);
        // View heights are zero until the first layout pass, so the question area is collapsed
        // here; callGlobal keeps later layout passes from repeating it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if(!callGlobal){
					callGlobal = true;
					adjustQuestionHight(false);
					
					if(expand==0){
						expandbutton.setVisibility(View.GONE);
					}else{
						expandbutton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        
        // In test mode the Yes answer reaches onPositiveClick, which closes the activity.
        leftbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.left_btn);
        leftbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//from toolbar
				// 演習時は閉じる、試験時は終了確認ダイアログを表示
				if(currentFunction != CommonApp.FUNC_TEST){
					parent.close();
				}else{
					showMessageDialog(getString(R.string.str_confirm), "テストを終了してもよろしいですか？", AlertDialogFragment.YES_NO_ALERT);
				}
			}
        });
        // Opens the settings dialog with type 1; this fragment is set as its target and implements
        // OnSyncConfigListener, whose onSyncConfig reloads the preference flags.
        rightbtn = (ImageButton)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.right_btn);
        rightbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ExerciseConfigDialogFragment dialog = new ExerciseConfigDialogFragment();
				
			    Bundle args = new Bundle();
			    args.putInt("type", 1);
				
				dialog.setTargetFragment(QuestionFragment.this, 0);
				dialog.setArguments(args);
				
				dialog.show(requireFragmentManager(), "config");
			}
        });
        
        // Test mode starts on the answer-only footer and with finishtest cleared; other modes get
        // the prev/next/answer footer.
        if(currentFunction != CommonApp.FUNC_TEST){
            //Fragmentの表示、前へ、次へ、回答ボタンを表示
            Utils.switchFragment(getActivity(), fragment1, R.id.container, "");
        }else{
        	finishtest = false;
            //Fragmentの表示、回答ボタンを表示
            Utils.switchFragment(getActivity(), fragment3, R.id.container, "");
        }
        
		//問題数合計
        //試験モード時は部分的に作成している
        if(currentFunction == CommonApp.FUNC_EXERCISE){
        	//演習時は問題数合計を取得している
        	totalquestioncount = modelexercise.getQuestionCount(modelexercise.currentlevel);
        }else{
        	//試験時はそれぞれに含まれる問題数の合計
        	totalquestioncount = modelexercise.exerciselist.size();
        }

        //画面スライド
        viewflipper = (ViewFlipper)rootView.findViewById(R.id.view_flipper);
        // The same touch listener goes on the flipper, both lists, both scroll views and the
        // animation area, so a swipe over any of them reaches the gesture detector.
        gestureDetecotr = new GestureDetector(context, gestureListener);
        viewflipper.setOnTouchListener(touchListener);
		
		// Toggles selection: with answertype 0 a tap replaces the selection, otherwise a tap adds
		// a new position or removes one already chosen; for example with [1,3] selected, tapping 3
		// leaves [1] and tapping 2 gives [1,3,2].
		listview1 = (ListView)rootView.findViewById(R.id.choice_list1);
		listview1.setOnTouchListener(touchListener);
		//選択肢タップ時の選択状態の切り替え
		listview1.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				boolean add = true;
				boolean deleteitem = false;
				
				 //同じものが既に選択されている場合は反対に動作させる
				if(selectedrow.size()!=0 && answertype!=0){
					// Looks for pos among the current selections only in multi-answer mode;
					// finding it turns the tap into a deselect.
					for(int i=0; i<selectedrow.size(); i++){
						if(selectedrow.get(i).intValue() == pos){
							add = false;
							break;
						}
					}
				}
				
				if(answertype==0){
					//１つと決まっているので
					selectedrow.clear();
					selectedrow.add(pos);
				}else{
					if(!add){
						//同じものがあるので削除
						deleteitem = true;
					}else{
						//なければ追加
						selectedrow.add(pos);
					}
				}
				
				// In the delete case nothing was added, so len is the size before removal, and the
				// break stops the loop right after the one removal.
				int len = selectedrow.size();
				if(deleteitem){
					for(int i=0; i<len; i++){
						if(selectedrow.get(i).intValue() == pos){
							selectedrow.remove(i);
							break;
						}
					}
				}
				
				// Scrolls to the tapped row and pushes the new selection into the adapter so the
				// rows redraw.
				listview1.setSelection(pos);
				adapter1.setSelected(selectedrow);
				adapter1.notifyDataSetChanged();
			}
		});
		 
		// Same toggle logic as listview1 for page 1, without the scroll to the tapped row.
		listview2 = (ListView)rootView.findViewById(R.id.choice_list2);
		listview2.setOnTouchListener(touchListener);
		listview2.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				boolean add = true;
				boolean deleteitem = false;
				
				 //同じものが既に選択されている場合は反対に動作させる
				if(selectedrow.size()!=0 && answertype!=0){
					for(int i=0; i<selectedrow.size(); i++){
						if(selectedrow.get(i).intValue() == pos){
							add = false;
							break;
						}
					}
				}
				
				if(answertype==0){
					//１つと決まっているので
					selectedrow.clear();
					selectedrow.add(pos);
				}else{
					if(!add){
						//同じものがあるので削除
						deleteitem = true;
					}else{
						//なければ追加
						selectedrow.add(pos);
					}
				}
				
				int len = selectedrow.size();
				if(deleteitem){
					for(int i=0; i<len; i++){
						if(selectedrow.get(i).intValue() == pos){
							selectedrow.remove(i);
							break;
						}
					}
				}
				
				adapter2.setSelected(selectedrow);
				adapter2.notifyDataSetChanged();
			}
		});
		
		//長文教材の開閉ボタン
		expandbutton = (ImageButton)rootView.findViewById(R.id.btn_expand);
		// From state 2 this collapses; unless the explanation is showing, it also rebuilds the
		// current page's adapter from a fresh clone of all choices with the selection kept. From
		// state 1 it expands; state 0 does nothing.
		expandbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(expand==2){
					//最大表示から最小表示へ
					adjustQuestionHight(false);
					if(!showcomment){
						//通常問題表示時のみ
						ArrayList<ChoiceData> list = (ArrayList<ChoiceData>)modelexercise.questiondata.choiceslist.clone();
						if(currentpagenum==0){
							adapter1.clear();
							adapter1 = null;
							adapter1 = new ChoiceListAdapter(context, 0, list);
							adapter1.setAnswerType(answertype);
							adapter1.setSelected(selectedrow);
							listview.setAdapter(adapter1);
						}else{
							adapter2.clear();
							adapter2 = null;
							adapter2 = new ChoiceListAdapter(context, 0, list);
							adapter2.setAnswerType(answertype);
							adapter2.setSelected(selectedrow);
							listview.setAdapter(adapter2);
						}
					}
				}else if(expand==1){
					//最小表示から最大表示へ
					adjustQuestionHight(true);
				}
			}
        });
		
		//画面スライドのアニメーション
        in_from_left = AnimationUtils.loadAnimation(context, R.anim.in_from_left);
        // Both incoming slide animations report to this fragment, so each slide collapses the new
        // page at start and sets the expand button at end.
        in_from_right = AnimationUtils.loadAnimation(context, R.anim.in_from_right);
        in_from_left.setAnimationListener(this);
        in_from_right.setAnimationListener(this);
        
		//正誤判定時のキャラクターアニメーション
        animationview = (LinearLayout)rootView.findViewById(R.id.animationview);
        animationview.setOnTouchListener(touchListener);
        animeiv = (ImageView)animationview.findViewById(R.id.img_anime);
        
		// The scroll views get the touch listener too, so swipes over long question text also
		// change questions.
		ScrollView scroll1 = (ScrollView)rootView.findViewById(R.id.scroll1);
		scroll1.setOnTouchListener(touchListener);
		ScrollView scroll2 = (ScrollView)rootView.findViewById(R.id.scroll2);
		scroll2.setOnTouchListener(touchListener);
        
        // The first question always goes on page 0.
        currentpagenum = 0;
        setQuestionData(currentpagenum, questionindex);
		
		return rootView;
	}
	
	//---------------------------------Start Prev Next Swipe---------------------------------
	//画面スライド用
	private Animation in_from_left;
	private Animation in_from_right;
	private Animation out_to_left;
	private Animation out_to_right;
	private GestureDetector gestureDetecotr;

	//スライドアニメーションの開始/終了時の処理
	@Override
	public void onAnimationStart(Animation animation) {
		//問題部分の縮小表示
		adjustQuestionHight(false);
	}
	/**
	 * Uses the expand state adjustQuestionHight computed when the slide started.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(expand==0){
			expandbutton.setVisibility(View.GONE);
		}else{
			expandbutton.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Test mode returns false at once, so swiping never changes questions there; otherwise the
	 * gesture detector decides.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(currentFunction==CommonApp.FUNC_TEST){
				//試験時はスライドアニメ無し
				return false;
			}
			return gestureDetecotr.onTouchEvent(event);
		}
	};
	
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		// when user fling or swipe the screen, this method will be called, no matter where you swipe
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// range is for swipe left and right
			float range = 200;
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			// A swipe counts when it moves over 200 px sideways and under 300 px vertically; for
			// example dx -250, dy 40 with negative velocity calls goNext. Swipes skip the
			// clickevent guard.
			if (Math.abs(distanceX) > range && Math.abs(distanceY) < 300) {
				if (velocityX > 0) {
					goPrev();
				} else {
					goNext();
				}
				return true;
			}
			return false;
		}

		// Returning true claims the down event, which Android needs before it delivers the later
		// events that make up a fling.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/**
	 * 前の問題へ
	 */
    private void goPrev(){
        // Blocks at the very first question, or at the first test entry in non-exercise modes; the
        // message is shown only when isShowMessage is false, and the guard is cleared.
        if(questionindex==0 || (currentFunction!=CommonApp.FUNC_EXERCISE && modelexercise.currentindex==0)){
        	//showMessageDialog()の第3引数Flag = 1の場合はOKボタンのみ、0の場合は、OK/Cancel
        	if(!commonApp.isShowMessage){
        		showMessageDialog(getString(R.string.str_confirm), "これより前に問題はありません", AlertDialogFragment.YES_ONLY_ALERT);
        	}
    		modelexercise.clickevent = false;
        }else{
			// Recorded before any dialog so onPositiveClick knows to call showPrev.
			slidedirect = PREV;
			// A negative index means the move crosses into the previous section; with chaptermove
			// on the user is asked first, with it off the move goes ahead without asking.
			if(modelexercise.currentindex-1 < 0 && chaptermove){
				showMessageDialog(getString(R.string.str_confirm), "前の章に移動しますか？", AlertDialogFragment.YES_NO_ALERT);
			}else{
				//1.タイトルを変える
				//2.questionlistdataを用意
				//3.問題/選択肢を変える
				showPrev();
			}
		}
    }
    
    /** 
     * 前の問題を表示
     */
    private void showPrev(){
		// Moves back one question; if that leaves the section, the previous section's list is
		// built and currentindex is set to its last entry, for example 7 when that section has 8
		// questions.
		questionindex--;
		modelexercise.currentindex--;
		//マイナスになったら新しい問題リストを作る
		if(modelexercise.currentindex < 0){
			QuestionListData qld = modelexercise.numberToQuestionPosition(questionindex, true);
			modelexercise.createQuestionList(qld.chapternumber, qld.sectionnumber, modelexercise.currentlevel);
			modelexercise.currentchapter = Integer.parseInt(qld.chapternumber);
			modelexercise.currentsection = Integer.parseInt(qld.sectionnumber);
			SectionData sdata = modelexercise.getSectionData(qld.chapternumber, qld.sectionnumber);
			modelexercise.maxcount = sdata.questioncount;
			modelexercise.currentindex = modelexercise.maxcount - 1;
		}
		
		// With two pages both branches just flip 0 and 1.
		if(currentpagenum==0){
			currentpagenum = 1;
		}else{
			currentpagenum--;
		}
		
		//Fragment処理
        //Fragmentの表示、前へ、次へ、回答を登録ボタンを表示
        Utils.switchFragment(getActivity(), fragment1, R.id.container, "");
    	
    	// The incoming page is filled before the flip so the slide shows the new question.
    	setQuestionData(currentpagenum, questionindex);
		viewflipper.setInAnimation(in_from_left);
		viewflipper.setOutAnimation(out_to_right);
		viewflipper.showPrevious();
    }
    
    /**
     * Builds the sign-up prompt; the last word is also passed on its own, and a tap on it runs
     * onTextSpanClicked, which opens login, while Yes moves to sign-up and No does nothing.
     */
    private void showDialogEntry() {
        final String title = "ここからは無料会員登録が必要となります。";
        String message = "\n\n無料会員登録を行いますか？\nログインは";
        String boldstring = "こちら";
        message = title + message + boldstring;

        Utils.showRegDialog(getActivity(), message, boldstring, new CustomDialogClickListener() {
			
			@Override
			public void onPositiveClicked() {
		        parent.moveToEntry();
			}
			
			@Override
			public void onTextSpanClicked() {
		        Utils.gotoTopWith(requireActivity(), CommonApp.ACTION_START_LOGIN);
			}
			
			
			@Override
			public void onNegativeClicked() {
				
			}
		});
    }
    
	/**
	 * 次の問題へ
	 */
	private void goNext(){
		
		// Users who are not logged in and have not purchased stop at index 29, or 14 when
		// productdir is "hs23gr"; the sign-up prompt is shown and the guard cleared.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean islogin = pref.getBoolean("islogin", false);
		// 未ログインかつ未購入の場合は進める問題数を制限
		if (!islogin && !modelbasic.checkPurchase()) {
			String productdir = getString(R.string.productdir);
			int count = 29;
			if (productdir.equals("hs23gr")) {
				count = 14;				
			}
			if (questionindex >= count){
				modelexercise.clickevent = false;
				showDialogEntry();
				return;
			}
		}
		
		// Blocks at the last question of the level, or at the last test entry in non-exercise
		// modes.
		if(questionindex==totalquestioncount-1 || (currentFunction!=CommonApp.FUNC_EXERCISE && modelexercise.currentindex==modelexercise.maxcount-1)){
        	//showMessageDialog()の第3引数Flag = 1の場合はOKボタンのみ、0の場合は、OK/Cancel
        	if(!commonApp.isShowMessage){
        		showMessageDialog(getString(R.string.str_confirm), "これより先に問題はありません", AlertDialogFragment.YES_ONLY_ALERT);
        	}
    		modelexercise.clickevent = false;
		}else{
			slidedirect = NEXT;
			// Being on the last entry of the section means the move crosses into the next one;
			// chaptermove decides whether to ask first.
			if(modelexercise.currentindex+1==modelexercise.maxcount && chaptermove){
				showMessageDialog(getString(R.string.str_confirm), "次の章に移動しますか？", AlertDialogFragment.YES_NO_ALERT);
			}else{
				showNext();
			}
		}
	}
	
    /** 
     * 次の問題を表示
     */
	private void showNext() {
		// Moves forward one question; reaching maxcount loads the next section's list and resets
		// currentindex to 0.
		questionindex++;
		modelexercise.currentindex++;
		//↓の場合に新しい問題リストを作る
		if(modelexercise.currentindex == modelexercise.maxcount){
			QuestionListData qld = modelexercise.numberToQuestionPosition(questionindex, true);
			
			// A null position means nothing follows, so both counters are put back and the guard
			// cleared before returning.
			if(qld==null){
				//showMessageDialog()の第3引数Flag = 1の場合はOKボタンのみ、0の場合は、OK/Cancel
	    		showMessageDialog(getString(R.string.str_confirm), "これより後に問題はありません", AlertDialogFragment.YES_ONLY_ALERT);
	    		//最後の問題の状態に戻す
	    		questionindex--;
	    		modelexercise.currentindex--;
	    		modelexercise.clickevent = false;
	    		return;
			}
			modelexercise.createQuestionList(qld.chapternumber, qld.sectionnumber, modelexercise.currentlevel);
			modelexercise.currentchapter = Integer.parseInt(qld.chapternumber);
			modelexercise.currentsection = Integer.parseInt(qld.sectionnumber);
			SectionData sdata = modelexercise.getSectionData(qld.chapternumber, qld.sectionnumber);
			modelexercise.maxcount = sdata.questioncount;
			modelexercise.currentindex = 0;
		}
		
		// Flips the page the same way showPrev does.
		if(currentpagenum==1){
			currentpagenum = 0;
		}else{
			currentpagenum++;
		}
		
		//Fragment処理
        //Fragmentの表示、前へ、次へ、回答を登録ボタンを表示
        if(currentFunction!=CommonApp.FUNC_TEST){
            Utils.switchFragment(getActivity(), fragment1, R.id.container, "");
        }else{
        	Utils.switchFragment(getActivity(), fragment3, R.id.container, "");
        }
        
		setQuestionData(currentpagenum, questionindex);
		viewflipper.setInAnimation(in_from_right);
		viewflipper.setOutAnimation(out_to_left);
		viewflipper.showNext();
	}
	//---------------------------------End Prev Next Swipe---------------------------------
	
	
	@Override
	public void onNegativeClick() {
		// Cancel on any Yes/No dialog only clears the guard, so the screen stays on the current
		// question.
		modelexercise.clickevent = false;
	}
	
	@Override
	public void onPositiveClick() {
		// In test mode the only Yes/No dialog is the quit prompt; in exercise mode Yes finishes
		// the section move stored in slidedirect.
		if(currentFunction==CommonApp.FUNC_TEST){
			//試験時の中断
			parent.close();
		}else if(currentFunction==CommonApp.FUNC_EXERCISE){
			if(slidedirect==PREV){
				//前へ
				showPrev();
			}else{
				//次へ
				showNext();
			}
		}
	}
	
    /* Show an alert dialog; flag 0 shows OK/Cancel, 1 shows OK only. */
    private void showMessageDialog(String title, String message, int flag) {
    	// Passes this fragment, which implements the dialog button callbacks above, as the
    	// dialog's target.
    	Utils.showAlertDialog(this, message, title, flag);
    }
    
    
    /**
     * 正解の選択肢のみ残して、他は消す
     * その後、解説ダイアログを表示する
     */
    private void showComment(){
    	// Trims the current page's list to correct choices, clears selection and the character,
    	// then opens the explanation dialog for questionindex.
    	ChoiceListAdapter adapter;
    	
    	// Marks the trimmed state and re-enables taps before the dialog opens.
    	showcomment = true;
        modelexercise.clickevent = false;
    	
    	if(currentpagenum==0){
    		adapter = adapter1;
    	}else{
    		adapter = adapter2;
    	}
    	int len = modelexercise.questiondata.choiceslist.size();
    	// The adapter holds a shallow clone of choiceslist, so it has the same ChoiceData objects
    	// and remove finds each incorrect one.
    	for(int i=len-1; i>=0; i--){
    		ChoiceData choiced = modelexercise.questiondata.choiceslist.get(i);
    		if(choiced.correct != 1){
    			//間違い候補を削除
    			adapter.remove(choiced);
    		}
    	}
		adapter.clearSelect();
    	adapter.notifyDataSetChanged();
    	
		if(animeiv!=null){
			animeiv.setImageDrawable(null);
		}
		//アニメ画像を破棄
		if(bm!=null){
			bm.recycle();
			bm = null;
		}
		
    	animationview.setVisibility(View.GONE);
    	
    	//別class記載のdialogfragmentを表示
    	CommentDialogFragment mmdialogfrag = new CommentDialogFragment();
		Bundle args = new Bundle();
		args.putInt("index", questionindex);
		mmdialogfrag.setArguments(args);
		mmdialogfrag.show(requireFragmentManager(), "comment");
    }

	/**
	 * 正誤判定後の表示
	 */
	private void showResult(){
		// getQuestionResult returns -1 when nothing is selected, which takes the branch below that
		// asks for a selection.
		int result = getQuestionResult();
		int target;
		int soundid = 0;
		
		if(result==CommonApp.CORRECT){ //正解
			target = selectResultCharacter(true);
			//正解音楽再生
			soundid = correctSoundId;			
		}else if(result==CommonApp.INCORRECT){ //不正解
			target = selectResultCharacter(false);
			//不正答音楽再生
			soundid = incorrectSoundId;			
		}else{ //未回答
			//showMessageDialog()の第3引数Flag = 1の場合はOKボタンのみ、0の場合は、OK/Cancel
			showMessageDialog(getString(R.string.str_confirm), "選択がありません。", AlertDialogFragment.YES_ONLY_ALERT);
			modelexercise.clickevent = false;
			return;
		}

		//フッターを変える
        if(currentFunction!=CommonApp.FUNC_TEST){
			//回答後の表示に切り替え
            //Fragmentの表示、前へ、次へ、詳細画面ボタンを表示
            Utils.switchFragment(getActivity(), fragment2, R.id.container, "control");
        }else{
        	// At the last test question only the results footer is shown, and finishtest marks the
        	// test as done.
        	if(questionindex!=totalquestioncount-1){
        		//最後の問題時は問題を進めることができないようにする（終了させることは可能）
	            //Fragmentの表示、次へ、解説ボタンを表示
	            Utils.switchFragment(getActivity(), fragment4, R.id.container, "control");
        	}else{
        		finishtest = true;
	            //Fragmentの表示、結果を見るボタンを表示
	            Utils.switchFragment(getActivity(), fragment5, R.id.container, "control");
        	}
        }
		
        //アニメ画像を破棄
		if(animeiv!=null){
			animeiv.setBackground(null);
			animeiv.setImageDrawable(null);
		}
		if(bm!=null){
			bm.recycle();
			bm = null;
		}

		int len = arr_bmp.length;
        for (int i = 0; i < len; i++){
			if(arr_bmp[i]!=null){
				arr_bmp[i].recycle();
			}
			arr_bmp[i] = null;
        }
        
		// The list is disabled so the answer cannot change after grading.
		animationview.setVisibility(View.VISIBLE);
		listview.setEnabled(false);
		
		//問題毎の解答結果を登録
    	QuestionInfoData questioninfo = new QuestionInfoData();
		questioninfo.chapternumber = modelexercise.questiondata.chapternumber;
		questioninfo.sectionnumber = modelexercise.questiondata.sectionnumber;
		questioninfo.questionnumber = modelexercise.questiondata.questionnumber;
		questioninfo.result = result;
		questioninfo.answerdate = Utils.getDateNow();
		modelexercise.updateQuestionInfo(questioninfo);
		
		// In test mode the result is also kept on the list entry, where the score count later
		// reads it.
		if(currentFunction==CommonApp.FUNC_TEST){
			//試験の結果をリスト処理する用にresultを保存
			modelexercise.exerciselist.get(modelexercise.currentindex).result = result;
		}
		
		// With animation on, every frame of the chosen array is decoded and shown for 50 ms, and
		// checkIfAnimationDone swaps in a still image at the end.
		if(anime){
			//画像アニメ
		    int j;
		    
		    // Get each Animation Frame from an array resource and add these to a drawable, before adding the drawable to the ImageView
		    AnimationDrawable anim = new AnimationDrawable();

		    // Each frame is kept in arr_bmp so it can be recycled later.
		    TypedArray imgs = getResources().obtainTypedArray(target);
		    for(j=0; j<imgs.length(); j++) {
		    	arr_bmp[j] = Utils.getBitmapFromResource(context, imgs.getResourceId(j, 0));
		    	anim.addFrame(new BitmapDrawable(getResources(), arr_bmp[j]), 50);
		    }
		    
		    animeiv.setImageDrawable(anim);

		    imgs.recycle(); // this does essentially removes the resource bitmaps from the typed array.
			anim.start();
			
		    checkIfAnimationDone(anim, target);
		}else{
			//最後のフレームの画像を表示
			TypedArray imgs = getResources().obtainTypedArray(target);
			bm = Utils.getBitmapFromResource(context, imgs.getResourceId(
					imgs.length()-1, 0));
			imgs.recycle();
			animeiv.setImageBitmap(bm);
			
			// For the finished test, saves results and maps the correct percentage to a message: 3
			// of 10 gives 30 and MSG_SCORE40, 7 of 10 gives 70 and MSG_SCORE90, 10 of 10 gives
			// MSG_SCORE100.
			if(currentFunction==CommonApp.FUNC_TEST && finishtest==true){
				int rate = 0;
				modelexercise.saveTestResult();
				int len2 = modelexercise.exerciselist.size();
				int corrects = 0;
				for(QuestionListData data: modelexercise.exerciselist){
					if(data.result==CommonApp.CORRECT){
						corrects++;
					}
				}
				float percent = ((float)corrects / (float)len2) * 100;
				if(0 <= percent && percent < 40){//0% < 40%(0-39)
					rate = CommonApp.MSG_SCORE40;	//元気なし
				}else if(40 <= percent && percent < 70){//40% < 70%(40-69)
					rate = CommonApp.MSG_SCORE70;	//ふつうにげんき
				}else if(70 <= percent && percent < 100){//70% < 100%(70-99)
					rate = CommonApp.MSG_SCORE90;	//たいへんげんき
				}else if(100 <= percent){//100%(100)
					rate = CommonApp.MSG_SCORE100;	//全問正解
				}
				
	    		// The message screen starts only when isShowMessage is false.
	    		if(!commonApp.isShowMessage){
	    			Intent intent = new Intent(context, MessageActivity.class);
	    			intent.putExtra("messagetype", rate);
	    			startActivity(intent);
	    		}
			}
		}
		
		// Plays the correct or incorrect sound once at full volume when the sound preference is
		// on.
		if(sound){
	    	mSoundPool.play(soundid, 1, 1, 0, 0, 1);
		}
		// Grading is complete, so taps are allowed again.
		modelexercise.clickevent = false;
	} //End showResult()

    /**
     * Checks every 50 ms on the current thread's Handler whether the animation has reached its
     * last frame, rescheduling itself until it has.
     */
    private void checkIfAnimationDone(final AnimationDrawable anim, final int framesResource) {
        final int timeBetweenChecks = 50;
        new Handler().postDelayed(new Runnable(){
            public void run(){
                // Compares the drawable now showing with the last frame object of the animation.
                if(anim.getCurrent() != anim.getFrame(anim.getNumberOfFrames() - 1)){
                    checkIfAnimationDone(anim, framesResource);
                }else{
                	//Animationが最終のフレームになったら、静止画に差し替える
        			if(animeiv!=null){
        				// Once the last frame is reached, the animation and its frames are dropped
        				// and one still bitmap of that frame replaces them.
        				animeiv.setBackgroundDrawable(null);
        				animeiv.setImageDrawable(null);
        			}
        			//アニメ画像を破棄
        			if(bm!=null){
        				bm.recycle();
        				bm = null;
        			}
                	int len = arr_bmp.length;
                    for (int i = 0; i < len; i++){
            			if(arr_bmp[i]!=null){
            				arr_bmp[i].recycle();
            			}
            			arr_bmp[i] = null;
                    }
                    
                	// Decodes only the array's last item as the still image.
                	TypedArray imgs = getResources().obtainTypedArray(framesResource);
        			bm = Utils.getBitmapFromResource(context, imgs.getResourceId(
        					imgs.length()-1, 0));
        			imgs.recycle();
                	animeiv.setImageBitmap(bm);
        			
        			// Same test scoring and message step as the no-animation path in showResult.
        			if(currentFunction==CommonApp.FUNC_TEST && finishtest==true){
        				int rate = 0;
        				modelexercise.saveTestResult();
        				int len2 = modelexercise.exerciselist.size();
        				int corrects = 0;
        				for(QuestionListData data: modelexercise.exerciselist){
        					if(data.result==CommonApp.CORRECT){
        						corrects++;
        					}
        				}
        				float percent = ((float)corrects / (float)len2) * 100;
        				if(0 <= percent && percent < 40){//0% < 40%(0-39)
        					rate = CommonApp.MSG_SCORE40;	//元気なし
        				}else if(40 <= percent && percent < 70){//40% < 70%(40-69)
        					rate = CommonApp.MSG_SCORE70;	//ふつうにげんき
        				}else if(70 <= percent && percent < 100){//70% < 100%(70-99)
        					rate = CommonApp.MSG_SCORE90;	//たいへんげんき
        				}else if(100 <= percent){//100%(100)
        					rate = CommonApp.MSG_SCORE100;	//全問正解
        				}
        				
        	    		if(!commonApp.isShowMessage){
        	    			Intent intent = new Intent(context, MessageActivity.class);
        	    			intent.putExtra("messagetype", rate);
        	    			startActivity(intent);
        	    		}
        			}
                }
            }
        }, timeBetweenChecks);
    }
	
    /**
     * 画面サイズと解像度からキャラクター画像の配列を選ぶ
     */
    private int selectResultCharacter(boolean iscorrect){
		// Uses the small character arrays on normal screens at xhigh density or lower, or on large
		// screens at high density or lower; for example large at xhigh gets the full arrays.
		int smallflag = 0;
		
		if (screenSize == CommonApp.SCREEN_NORMAL && densityDpi <= CommonApp.DENSITY_XHIGH) {
			smallflag = 1;
		}
		if (screenSize == CommonApp.SCREEN_LARGE && densityDpi <= CommonApp.DENSITY_HIGH) {
			smallflag = 1;
		}
		return iscorrect
				? (smallflag == 1 ? R.array.chiwacks_correct_small : R.array.chiwacks_correct)
				: (smallflag == 1 ? R.array.chiwacks_incorrect_small : R.array.chiwacks_incorrect);
    }

    
	/**
	 * @return
	 * int 1 = 正解, int 2 = 間違い, int -1 = 未選択
	 */
	private int getQuestionResult() {
		
		// Returns -1 for no selection, otherwise CORRECT or INCORRECT from CommonApp.
		int result = 0; //0:未回答, 1:正解, 2:不正解(全問正解ではないので) 
		boolean breakflag = false;
		
		int selectednum = selectedrow.size();
		
		if(selectednum==0){
			//未選択
			return -1;
		}
		
		// The selected position indexes choiceslist directly, which works because each adapter
		// holds the choices in choiceslist order.
		if(answertype==0){
			//単一回答
			if(modelexercise.questiondata.choiceslist.get(selectedrow.get(0).intValue()).correct==1){
				result = CommonApp.CORRECT;
			}else{
				result = CommonApp.INCORRECT;
			}
		}else{
			//複数回答
			int checknum = 0;	//回答選択肢中の正解選択肢数
			ArrayList<Integer> answerd = new ArrayList<Integer>();
			
			// Collects the choiceindex of each correct choice; these are compared with list
			// positions, so choiceindex must equal each choice's position.
			for(ChoiceData data: modelexercise.questiondata.choiceslist){
				//回答の正解選択肢をすべて選択しているか
				if(data.correct==1){
					answerd.add(data.choiceindex);
					checknum++;
				}
			}
			//回答の正解選択肢数
			if(selectednum!=checknum){
				return CommonApp.INCORRECT;
			}
			//正解選択肢がすべて選択されているか
			for(Integer data: answerd){
				breakflag = false;
				for(int i=0; i<selectednum; i++){
					if(isSelected(data)){
						//選択肢をすべて選択済みの場合
						breakflag = true;
						break;
					}
				}
				if(!breakflag){
					//選択肢のいずれかが選択されていない時
					break;
				}
			}
			//選択肢をすべて選択し選択数と正解選択肢数が一致している
			if(breakflag){
				result = CommonApp.CORRECT;
			}else{
				result = CommonApp.INCORRECT;
			}
		}
		return result; 
	}
	
	/**
	 * Linear search of selectedrow for the given position.
	 */
	private boolean isSelected(int answerd){
		boolean breaked = false;
		for(int i=0; i<selectedrow.size(); i++){
			if(selectedrow.get(i).intValue()==answerd){
				breaked = true;
				break;
			}
		}
		return breaked;
	}
	
	/**
	 * 正規表現で文字列を置換
	 * 
	 * @param regex
	 *            置換対象の正規表現
	 * @param rep
	 *            置換後文字列
	 * @param sub
	 *            対象文字列
	 * @return 置換後文字列
	 */
	private String exchangeStr(String regex, String rep, String sub){
		// The pattern is compiled on each call; replaceAll treats $ and \ in rep as group
		// references and escapes.
		Pattern ptn = Pattern.compile(regex);
		Matcher mc = ptn.matcher(sub);
		
		return mc.replaceAll(rep);
	}

	/**
	 * 問題の表示切替
	 * 問題毎のデータ取得と表示
	 * 
	 * @param page
	 *            問題を表示するページ(0か1)
	 * @param targetindex
	 *            問題番号
	 */
	private void setQuestionData(final int page, final int targetindex){
		// Loads the question at targetindex into the given page: text, image, choices, header, a
		// default record if none exists, and in exercise mode the saved last position.
		final TextView question;
		final TextView comment;
		ImageView image = null;
		showcomment = false;
		modelexercise.clickevent = false;
		
		expandbutton.setVisibility(View.GONE);
		QuestionListData qld;
		// Exercise mode maps the overall index to a chapter, section and number; other modes read
		// the entry from exerciselist.
		if(currentFunction==CommonApp.FUNC_EXERCISE){
			qld = modelexercise.numberToQuestionPosition(targetindex, false);
		}else{
			qld = modelexercise.exerciselist.get(targetindex);
		}
		//条件とMODEからデータを取得
		modelexercise.getQuestionData(qld.chapternumber, qld.sectionnumber, qld.questionnumber);
		
		QuestionData qdata = modelexercise.questiondata;
		answertype = qdata.type;

		if(animeiv!=null){
			animeiv.setImageDrawable(null);
		}
		//アニメ画像を破棄
		if(bm!=null){
			bm.recycle();
			bm = null;
		}		
		
        // A shallow clone, so removals in the adapter do not shrink choiceslist itself.
        ArrayList<ChoiceData> list = (ArrayList<ChoiceData>)qdata.choiceslist.clone();
        
        switch (page) {
			case 0:
		        question = (TextView)rootView.findViewById(R.id.page1).findViewById(R.id.txt_questionmain1);
		        comment = (TextView)rootView.findViewById(R.id.page1).findViewById(R.id.txt_questionsub1);
		        image = (ImageView)rootView.findViewById(R.id.page1).findViewById(R.id.img_question1);
				listview = listview1;
                // The old adapter for this page is cleared before its replacement is created.
                if(adapter1 != null){
                	adapter1.clear();
					adapter1.clearSelect();
                }
				
				adapter1 = new ChoiceListAdapter(context, 0, list);
				adapter1.setAnswerType(answertype);
				listview.setAdapter(adapter1);
				break;
			case 1:
		        question = (TextView)rootView.findViewById(R.id.page2).findViewById(R.id.txt_questionmain2);
		        comment = (TextView)rootView.findViewById(R.id.page2).findViewById(R.id.txt_questionsub2);
		        image = (ImageView)rootView.findViewById(R.id.page2).findViewById(R.id.img_question2);
				listview = listview2;
                if(adapter2 != null){
                	adapter2.clear();
					adapter2.clearSelect();
                }
				adapter2 = new ChoiceListAdapter(context, 0, list);
				adapter2.setAnswerType(answertype);
				listview.setAdapter(adapter2);
				break;
			// Only pages 0 and 1 are passed by the callers here.
			default:
				question = null;
				comment = null;
				break;
        }
		
		// Every new question starts with no selection, an enabled list and the character hidden.
		selectedrow.clear();
		listview.setEnabled(true);
		listview.setSelection(0);
		animationview.setVisibility(View.GONE);
		
		String newline = System.getProperty("line.separator");
		
		//問題文の改行コードをhtml表示用に変換
		qdata.maintxt = qdata.maintxt.replace(newline, "<br>");
		qdata.maintxt = exchangeStr("<sub>", "<sub><small>", qdata.maintxt);
		qdata.maintxt = exchangeStr("</sub>", "</small></sub>", qdata.maintxt);
		qdata.maintxt = exchangeStr("<sup>", "<sup><small>", qdata.maintxt);
		qdata.maintxt = exchangeStr("</sup>", "</small></sup>", qdata.maintxt);
		question.setText(Html.fromHtml(qdata.maintxt));
		
        // The secondary text is shown only when present and gets the same markup changes.
        if(qdata.subtxt!=null && !qdata.subtxt.isEmpty()){
    		qdata.subtxt = exchangeStr("<sub>", "<sub><small>", qdata.subtxt);
    		qdata.subtxt = exchangeStr("</sub>", "</small></sub>", qdata.subtxt);
    		qdata.subtxt = exchangeStr("<sup>", "<sup><small>", qdata.subtxt);
    		qdata.subtxt = exchangeStr("</sup>", "</small></sup>", qdata.subtxt);
    		comment.setText(Html.fromHtml(qdata.subtxt.replace(newline, "<br>")));
        	comment.setVisibility(View.VISIBLE);
        }else{
        	comment.setVisibility(View.GONE);
        }
        
        // The old picture is recycled before the new one is decoded to fit the screen width.
        if(qdata.image!=null && !qdata.image.isEmpty()){
        	//画像サイズを画面サイズに合わせて変更
            if(image!=null)
            	image.setImageDrawable(null);
			if(bm_question!=null){
				bm_question.recycle();
				bm_question = null;
			}
        	bm_question = Utils.getBitmapFromFile(Utils.appendingPathString(Utils.getExerciseDir(context) 
        			+ "/img", qdata.image), Utils.getScreenWidth(commonApp), 0, false);
            image.setImageBitmap(bm_question);
    		
        	image.setVisibility(View.VISIBLE);
        }else{
        	image.setVisibility(View.GONE);
        }
        
		// Test mode titles the question by position, for example questionindex 4 gives 5問目.
		if(currentFunction!=CommonApp.FUNC_TEST){
			//タイトルバナー、問題番号とチェックボタン切替（チェックボタンはデータを用意しておく）
			setQuestionHeader(qdata.title, qdata.checked);
		}else{
			setQuestionHeader(questionindex+1+"問目", qdata.checked);
		}
		
		// A question shown for the first time gets a record with zero result, error count and
		// check state.
		if(!modelexercise.checkQuestionInfoExists(qdata.chapternumber, qdata.sectionnumber, qdata.questionnumber)){
			//もしデータがなければ新規登録
			QuestionInfoData data = new QuestionInfoData();
			data.chapternumber = qdata.chapternumber;
			data.sectionnumber = qdata.sectionnumber;
			data.questionnumber = qdata.questionnumber;
			data.title = qdata.title;
			data.result = 0;
			data.errcount = 0;
			data.checked = 0;
			data.answerdate = Utils.getDateNow();
			modelexercise.insertQuestionInfo(data);
		}
		
		// Saves the position as level-chapter-section-question, for example 1-3-2-5; commit writes
		// synchronously.
		if(currentFunction==CommonApp.FUNC_EXERCISE){
			String lastquestion = modelexercise.currentlevel 
					+ "-" + modelexercise.currentchapter 
					+ "-"+ modelexercise.currentsection 
					+ "-" + qdata.questionnumber;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("lastquestion", lastquestion);
			editor.commit();
		}
	} //End setQuestionData()

	/**
	 * @param problemnumber
	 *            問題タイトル
	 * @param checkstate
	 *            チェック状態(0:未チェック)
	 */
	private void setQuestionHeader(String problemnumber, int checkstate) {
		
		// Test mode shows the question count, for example 20問テスト; otherwise level 0, 1, 2, 11 and
		// 12 map to a name and any other value leaves the title empty.
		TextView titlestr = (TextView)rootView.findViewById(R.id.exercise_titlebar).findViewById(R.id.title);
		
		if(currentFunction==CommonApp.FUNC_TEST){
			titlestr.setText(modelexercise.exerciselist.size() + "問テスト");
		}else{
			String level = "";
			switch (modelexercise.questiondata.level) {
			case 0:
				level = "初級";
				break;
			case 1:
				level = "中級";			
				break;
			case 2:
				level = "上級";			
				break;
			case 11:
				level = "中級";			
				break;
			case 12:
				level = "上級";			
				break;
			default:
				break;
			}
			titlestr.setText(level);
		}
		
		TextView titlesub = (TextView)rootView.findViewById(R.id.txt_questiontitle);
        titlesub.setText(problemnumber);
        
        int result;
        // The listener is replaced on each call; a tap flips checked, swaps the image and saves 1
        // or 0 for whichever question is current at that moment.
        checkbutton = (ImageButton)rootView.findViewById(R.id.btn_check);
        if(checkstate==0){
        	checked = false;
        	result = R.drawable.btn_check_off;
        }else{
        	checked = true;
        	result = R.drawable.btn_check_on;
        }
        checkbutton.setImageDrawable(null);
        checkbutton.setImageResource(result);
        checkbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checked = !checked;
				
				int res = checked==true ? R.drawable.btn_check_on : R.drawable.btn_check_off;
				
				ImageButton btn = (ImageButton)v;
                btn.setImageDrawable(null);
                btn.setImageResource(res);
                modelexercise.updateQuestionCheck(modelexercise.questiondata.chapternumber,
                		modelexercise.questiondata.sectionnumber,
                		modelexercise.questiondata.questionnumber,
                		checked==true ? 1 : 0);
			}
		});
	}  //End setQuestionHeader()
	
	/**
	 * 問題文と選択肢を折り畳み/展開
	 * @param check
	 * true = 最大表示
	 * false = 最小表示
	 */
	private void adjustQuestionHight(boolean check) {
		// Collapsed, the question area gets two fifths of the page in integer steps, for example a
		// page of 1000 gives 400; content of 650 is cut to 400 with the button moved there and
		// expand 1, while content of 300 keeps 300 and expand 0. Expanded, it takes the whole page
		// and puts the button at the bottom, with expand 2.
		ScrollView scroll;
		LinearLayout contents;
		LinearLayout page;
		LinearLayout.LayoutParams lp;

		if(currentpagenum==0){
			scroll = (ScrollView)rootView.findViewById(R.id.scroll1);
			contents = (LinearLayout)rootView.findViewById(R.id.contents1);
			page = (LinearLayout)rootView.findViewById(R.id.page1);
        }else{
    		scroll = (ScrollView)rootView.findViewById(R.id.scroll2);
    		contents = (LinearLayout)rootView.findViewById(R.id.contents2);
    		page = (LinearLayout)rootView.findViewById(R.id.page2);
        }
		
		if(!check){
			//最小表示
			int conheight = contents.getHeight();
			int pagehight = page.getHeight()/5*2;
			
			if(pagehight<conheight){
				//ページの40%を超える場合
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pagehight);
			    expandbutton.setTranslationY(pagehight);
				expandbutton.setImageResource(R.drawable.btn_down);
				expand = 1;
			}else{
				//ページの40%以下
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, conheight);
				expand = 0;
			}
		}else{
			//最大表示
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, page.getHeight());
			expandbutton.setTranslationY(page.getHeight() - expandbutton.getHeight());
			expandbutton.setImageResource(R.drawable.btn_up);
			expand = 2;
		}
		
		scroll.setLayoutParams(lp);
	}

	@Override
	public void onSyncConfig() {
		// Called after the settings dialog so the sound, chapter-move and animation flags take
		// effect immediately.
		getPreferences();
	}
	
	@Override
	public void onBackPressed() {
		// Back acts like the title bar's left button: close, or the quit prompt in test mode.
		leftbtn.performClick();
	}
	
	/**
	 * Nested footer fragment that inflates the first control layout and exposes its three buttons;
	 * the next button starts with a listener that does nothing until setSettings replaces it.
	 */
	public static class TestFragment12 extends Fragment {
	
		//footer
		private ImageButton prevbtn = null;
		private ImageButton nextbtn = null;
		private ImageButton donebtn = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onDestroy() {
			// Relies on onCreateView having set all three buttons.
			prevbtn.setOnClickListener(null);
			nextbtn.setOnClickListener(null);
			donebtn.setOnClickListener(null);
			super.onDestroy();
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.question_control1_fragment, container, false);
	        
			prevbtn = (ImageButton)rootView.findViewById(R.id.btn_prev);
			nextbtn = (ImageButton)rootView.findViewById(R.id.btn_next);
			
			nextbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			
			donebtn = (ImageButton)rootView.findViewById(R.id.btn_done);
			return rootView;
		}
		
		/**
		 * @param nextbtn the nextbtn to set
		 */
		public void setNextbtn(ImageButton nextbtn) {
			// Replaces the held button, so setSettings, getNextbtn and onDestroy act on the given
			// one.
			this.nextbtn = nextbtn;
		}

		public void setSettings(View.OnClickListener l) {
			// Needs the button from onCreateView or setNextbtn first.
			nextbtn.setOnClickListener(l);
		}
		
		public ImageButton getPrevbtn() {
			return prevbtn;
		}
		
		public ImageButton getNextbtn() {
			return nextbtn;
		}
		
		public ImageButton getDonebtn() {
			return donebtn;
		}
	}
}
