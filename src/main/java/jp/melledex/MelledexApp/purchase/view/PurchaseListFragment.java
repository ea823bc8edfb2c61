/*
 * Shows the purchase list screen inside PurchaseActivity. onCreate loads the product list from the
 * shared ModelBasic, and onCreateView builds a PurchaseListAdapter over it and wires the title
 * bar's left button to close the parent. refresh redraws the rows on the UI thread after purchase
 * state changes, and onDestroy detaches and clears the adapter.
 */
package jp.melledex.MelledexApp.purchase.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ProductData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.view.BaseListFragment;
import jp.melledex.MelledexApp.purchase.adapter.PurchaseListAdapter;

public class PurchaseListFragment extends BaseListFragment
{
	/** メインContext */
	private Context context = null;
	/** 本体Activity */
	private PurchaseActivity parent = null;
	/** PurchaseListAdapter */
	private PurchaseListAdapter adapter = null;
	/** モデルクラス */
	private ModelBasic modelbasic = null;
	/** 共有情報クラス */
	private CommonApp commonApp  = null;
	/** 購入製品リスト */
	private ArrayList<ProductData> productlist = null;

	/** ListView */
	private ListView listview =  null;
	private ImageButton leftbtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = getActivity().getApplicationContext();
		commonApp   = (CommonApp)(getActivity().getApplicationContext());
		modelbasic  = commonApp.getModelBasic();
	    // Load before taking the reference, so the adapter built in onCreateView gets the current
	    // list.
	    modelbasic.getProductList();
	    productlist = modelbasic.productlist;
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Requires the host to be a PurchaseActivity, since the left button calls its close.
		parent = (PurchaseActivity)activity;
		super.onAttach(activity);
	}

	@Override
	public void onDestroy()
	{
		// leftbtn is set in onCreateView, which runs before this point in the fragment lifecycle.
		leftbtn.setOnClickListener(null);

		if(listview != null)
		{
			listview.setAdapter(null);
			listview = null;
		}

		if(adapter != null)
		{
			// Empties the adapter, and so the list it was built with, before dropping the
			// reference.
			adapter.clear();
			adapter = null;
		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.purchase_fragment, container,false);

		Button rightbtn = (Button)view.findViewById(R.id.purchase_titlebar).findViewById(R.id.right_btn);
		// Only the left (close) button is used in this title bar.
		rightbtn.setVisibility(Button.GONE);

		leftbtn = (ImageButton)view.findViewById(R.id.purchase_titlebar).findViewById(R.id.left_btn);
		leftbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parent.close();
			}
		});

		// The resource id 0 is not used for rows, since the adapter's getView inflates
		// purchase_list_row itself.
		adapter = new PurchaseListAdapter(context, 0, productlist);

		listview = (ListView)view.findViewById(android.R.id.list);
		listview.setAdapter(adapter);

		return view;
	}

	/**
	 * アンドロイドマーケットから通知された情報を
	 * ListFragmentへ通知
	 */
	public void refresh()
	{
		// Posted to the UI thread because billing callbacks can call this from another thread.
		// notifyDataSetChanged redraws rows from the list the adapter was built with, so each row
		// re-reads its purchase flag.
		requireActivity().runOnUiThread(() -> {
			modelbasic.getProductList();
			productlist = modelbasic.productlist;
			adapter.notifyDataSetChanged();
		});
	}

	@Override
	public void onBackPressed(){
		// Back press takes the same path as the close button, so the handler is also removed from
		// ModelBasic.
		leftbtn.performClick();
	}
}
