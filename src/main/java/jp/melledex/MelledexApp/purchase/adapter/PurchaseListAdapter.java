/*
 * Shows one row per ProductData in the purchase list and wires each row's buttons to the shared
 * ModelBasic. Rows are recycled through a ViewHolder kept in the view's tag. Each row's title
 * image is chosen by comparing item.json with file names built from the productdir string
 * resource. The detail, buy and restore buttons each check the network first and then raise the
 * matching ModelBasic event. The buy button's state depends on the whole list: a purchased item
 * shows a purchased image, and an unpurchased item is disabled when a purchased item exists on the
 * other side of the "all" split.
 */
package jp.melledex.MelledexApp.purchase.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.melledex.MelledexApp.common.CommonApp;
import jp.melledex.MelledexApp.common.R;
import jp.melledex.MelledexApp.common.dto.ProductData;
import jp.melledex.MelledexApp.common.model.ModelBasic;
import jp.melledex.MelledexApp.common.utils.Utils;

/**
 * 購入アプリ一覧のListView用Adapter
 */
public class PurchaseListAdapter extends ArrayAdapter<ProductData>
{
	/** メインコンテキスト */
	private Context context = null;
	/** 基本モデルクラス */
	private ModelBasic modelbasic = null;
	/** 共有情報クラス */
	private CommonApp commonApp  = null;

	private LayoutInflater layoutInflater;

	/**
	 * Cache the application-wide CommonApp and its ModelBasic once, so click handlers can raise
	 * events without looking them up again; the cast requires the application object to be a
	 * CommonApp.
	 */
	public PurchaseListAdapter( Context context, int textViewResourceId, List<ProductData> objects)
	{
		super(context, textViewResourceId, objects);

		this.context  = context;
		this.commonApp = (CommonApp)(context.getApplicationContext());
		this.modelbasic = commonApp.getModelBasic();

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ProductData item = getItem(position);
		ViewHolder holder;

		// convertViewがnullの時だけレイアウトを生成
        if (convertView == null)
        {
			// Inflated without a parent; the holder built below caches the child views so recycled
			// rows skip findViewById.
			convertView = layoutInflater.inflate(R.layout.purchase_list_row, null);

			holder = new ViewHolder();
			holder.titleImage = (ImageView)convertView.findViewById(R.id.purchase_image);
			holder.summaryText = (TextView)convertView.findViewById(R.id.purchase_text);

			holder.detailButton = (ImageButton)convertView.findViewById(R.id.btn_detail);
			holder.buyButton = (ImageButton)convertView.findViewById(R.id.btn_buy);
			holder.restoreButton = (ImageButton)convertView.findViewById(R.id.btn_restore);

			// Stored in the tag so the else branch can get the same holder back when this view is
			// reused.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

        // Prefix for the list file names; "tksgr" maps to "tkgr", and any other productdir is used
        // as is, so productdir "abc" is compared against "abc_all_list.json",
        // "abc_middle_list.json" and "abc_high_list.json".
        String checkSlug = "";
        String slug = context.getString(R.string.productdir);
        if (slug.equals("tksgr")) {
            checkSlug = "tkgr";
        }else{
            checkSlug = context.getString(R.string.productdir);
        }

		// Stays 0 when item.json matches none of the four names below.
		int iconResource = 0;
		//レベルごとのタイトル画像を切り替え
		if (new StringBuilder(checkSlug).append("_all_list.json").toString().equals(item.json)) {
			iconResource = R.drawable.title_chujyokyu;
		}
		else if(new StringBuilder(checkSlug).append("_middle_list.json").toString().equals(item.json)) {
			iconResource = R.drawable.title_chukyu;
		}
		else if(new StringBuilder(checkSlug).append("_high_list.json").toString().equals(item.json)) {
			iconResource = R.drawable.title_jyokyu;
		}
		else if("web".equals(item.json)) {
			iconResource = R.drawable.title_melledex;
		}

		holder.titleImage.setImageResource(iconResource);

		holder.summaryText.setText(item.summary);

		holder.detailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the detail page only when the network check passes and the item has a
				// non-empty detail URL; the page itself opens in the activity that handles
				// EVENT_SHOW_WEBVIEW.
				if(Utils.getNetworkStatus(context, true, R.string.message_noconnection) && !item.detail.isEmpty()) {
					modelbasic.eventShowWebView(item.detail);
				}
			}
		});

		holder.buyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(Utils.getNetworkStatus(context, true, R.string.message_noconnection)) {
					modelbasic.eventPurchaseProduct(item);
				}
			}
		});

		// Products whose id contains "all" are weighed against those that don't. For example, if
		// "x_all" is unpurchased and "x_single" is purchased, the "x_all" row gets the disabled
		// image, and the reverse case disables the single row. Null items are skipped.
		if(!item.purchase)
		{
			//複数アプリ購入リンクの重複を避ける
			if(item.productid.contains("all"))
			{
				//判定されているアプリが複数アプリなら単体アプリの購入を判定
				for(int i = 0; i < getCount(); i++)
				{
					ProductData purchaseData = getItem(i);
					if(purchaseData != null && !purchaseData.productid.contains("all"))
					{
						//購入確認ができていれば
						if(purchaseData.purchase)
						{
							// Stop at the first purchased item on the other side, since one is
							// enough to disable this row.
							disablePurchaseButton(holder, false);
							break;
						}
					}
				}
			}
			else
			{
				//判定されているアプリが複数アプリでなければさらに判定
				for(int i = 0; i < getCount(); i++)
				{
					ProductData purchaseData = getItem(i);
					if(purchaseData != null && purchaseData.productid.contains("all"))
					{
						//購入確認ができていれば
						if(purchaseData.purchase)
						{
							disablePurchaseButton(holder, false);
							break;
						}
					}
				}
			}
		}
		else
		{
			// The item itself is purchased, so the button shows the purchased image.
			disablePurchaseButton(holder, true);
		}

		holder.restoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(Utils.getNetworkStatus(context, true, R.string.message_noconnection))
					modelbasic.eventRestoreProduct(item);
			}
		});

		//ウエブ版は隠す
		if(item.json.equals("web"))
		{
			// Web entries have nothing to buy or restore, so both buttons are hidden while the row
			// keeps its detail button.
			holder.buyButton.setVisibility(ImageButton.INVISIBLE);
			holder.restoreButton.setVisibility(ImageButton.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * 購入済みの場合のボタン変更
	 * @param holder
	 * @param check 初期から購入済み（true）と確認時に発見された（false）
	 */
	private void disablePurchaseButton(ViewHolder holder, boolean check)
	{
		//ボタンを変更
		holder.buyButton.setImageDrawable(null);
		// check true gives btn_purchased and false gives btn_buy_disable; either way the button is
		// disabled, so it no longer fires its click listener.
		Bitmap bitmap = Utils.getBitmapFromResource(context, R.drawable.btn_purchased);

		if(!check)
		{
			bitmap = Utils.getBitmapFromResource(context, R.drawable.btn_buy_disable);
		}

		holder.buyButton.setImageBitmap(bitmap);
		holder.buyButton.setEnabled(false);
	}

	/**
	 * Holds the row's child views so getView does not look them up again on each bind.
	 */
	private static class ViewHolder
	{
		public ImageView titleImage;
		public TextView summaryText;

		public ImageButton detailButton;
		public ImageButton buyButton;
		public ImageButton restoreButton;
	}
}
