/*
 * Handles taps on the selector list. A plain row tap does nothing, while a child-view tap opens a
 * popup menu anchored to that view, offering to edit the selector in an input dialog or to delete
 * the entry by its 'id'. Either choice then refreshes the owning activity's list.
 */
package app.list;

import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.DomBlock;

class DomBlockItemListener extends JListView.ListClickListener {

	final DomBlockActivity owner;

	DomBlockItemListener(DomBlockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(View holder, JSONObject item, int position) {}

	@Override
	public void onChildClick(View holder, JSONObject item, int position) {
		// getLongValue yields 0 when 'id' is absent.
		long id = item.getLongValue("id");
		DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(owner.getActivity(), holder);
		menu.addItem("Edit Selector", () -> editSelector(item, id));
		menu.addItem("Delete", () -> deleteSelector(id));
		menu.show();
	}

	private void editSelector(JSONObject item, long id) {
		DialogHelper.showInputDialog(owner.getActivity(), "Docuemnt element selector", item.getString("selector"),
				new EditSelectorCallback(this, id));
	}

	private void deleteSelector(long id) {
		DomBlock.deleteDomBlock(id);
		DomBlockActivity.refreshList(owner);
	}

}
