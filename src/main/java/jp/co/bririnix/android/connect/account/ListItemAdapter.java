/*
 * Adapts a list of ListItem values to account_item_row rows, each showing a checkbox image and the
 * item's address.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.bririnix.android.connect.R;

public class ListItemAdapter extends ArrayAdapter<ListItem> {//アカウント選択用リストビューアダプタ
	private LayoutInflater mInflater = null;

	public ListItemAdapter(Context inContext, int inRid, List<ListItem> inList) {
		super(inContext, inRid, inList);
		//インフレータ引数に使う値をセット(View作成用)
		mInflater = (LayoutInflater)inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each call inflates a new row and returns it in place of inConvertView; with a null parent
	 * the inflater does not apply the row root's XML layout parameters. getItem returns the
	 * element at inPosition from the list passed to the constructor.
	 */
	@Override
	public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
		ListItem localItem = getItem(inPosition);

		inConvertView = mInflater.inflate(R.layout.account_item_row, null);

		// チェックボックスのイメージ
		ImageView imageView = (ImageView)inConvertView.findViewById(R.id.row_imageview1);
		imageView.setBackgroundResource(R.drawable.checkbox);

		// アカウントの文字列
		TextView address = (TextView)inConvertView.findViewById(R.id.row_textview1);
		address.setText(localItem.address);

		return inConvertView;
	}
}
