/*
 * Handles clicks on quick-access rows. A row tap opens its URL in the current tab through
 * MainActivity.postOpenEvent and closes the list. A tap on the child view qa_more opens a popup
 * menu, and taps on other child views are ignored. The menu can open the URL in a new foreground
 * or background tab, each with a toast before closing the list. It can also rename the title or
 * change the URL through input dialogs whose callbacks refresh the list, delete the entry, or pass
 * the title, URL and icon to BookmarkFolderActivity.createShortcut.
 */
package app.list;

import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.component.MainActivity;
import com.jalriro.tincat.entity.QuickAccess;

import app.R;

class QuickAccessItemListener extends JRecyclerView.ListClickListener {

	final QuickAccessActivity owner;

	QuickAccessItemListener(QuickAccessActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(View holder, JSONObject item, int position) {
		String url = item.getString("url");
		MainActivity.postOpenEvent(owner.getActivity(), url, false, false);
		owner.finish();
	}

	@Override
	public void onChildClick(View holder, JSONObject item, int position) {
		// Values are read before the menu is built, so each lambda captures the row's data as it
		// was at click time.
		long id = item.getLongValue("id");
		String url = item.getString("url");
		String title = item.getString("title");
		String icon = item.getString("icon");
		if (holder.getId() == R.id.qa_more) {
			DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(owner.getActivity(), holder);
			menu.addItem(owner.getString(R.string.open_in_new_tab), () -> openInNewTab(url));
			menu.addItem(owner.getString(R.string.open_in_background), () -> openInBackgroundTab(url));
			menu.addItem(owner.getString(R.string.rename_title), () -> renameTitle(title, id));
			menu.addItem(owner.getString(R.string.urls), () -> editUrl(url, id));
			menu.addItem(owner.getString(R.string.delete), () -> deleteEntry(id));
			menu.addItem(owner.getString(R.string.share), () -> shareEntry(title, url, icon));
			menu.show();
		}
	}

	private void openInNewTab(String url) {
		MainActivity.postOpenEvent(owner.getActivity(), url, true, false);
		Toast.makeText(owner.getContext(), "new tab created", Toast.LENGTH_SHORT).show();
		owner.finish();
	}

	private void openInBackgroundTab(String url) {
		// The only change from openInNewTab is the last flag, which is true here.
		MainActivity.postOpenEvent(owner.getActivity(), url, true, true);
		Toast.makeText(owner.getContext(), "new tab created in background", Toast.LENGTH_SHORT).show();
		owner.finish();
	}

	private void renameTitle(String title, long id) {
		DialogHelper.showInputDialog(owner.getActivity(), "title", title, new RenameTitleCallback(this, id));
	}

	private void editUrl(String url, long id) {
		DialogHelper.showInputDialog(owner.getActivity(), "url", url, new EditUrlCallback(this, id));
	}

	private void deleteEntry(long id) {
		QuickAccess.deleteQuickAccess(id);
		QuickAccessActivity.refreshList(owner);
	}

	private void shareEntry(String title, String url, String icon) {
		BookmarkFolderActivity.createShortcut(owner.getActivity(), title, url, icon);
	}

}
