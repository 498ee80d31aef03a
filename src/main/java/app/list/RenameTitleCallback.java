/*
 * Input-dialog callback for renaming a quick-access entry: on confirm it sets the new title on the
 * stored id and reloads the owning activity's list.
 */
package app.list;

import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.entity.QuickAccess;

class RenameTitleCallback extends DialogHelper.InputCallback {

	final QuickAccessItemListener listener;

	final long entryId;

	RenameTitleCallback(QuickAccessItemListener listener, long id) {
		entryId = id;
		this.listener = listener;
	}

	@Override
	public void onResult(boolean success, String value) {
		if (success) {
			QuickAccess.rename(entryId, value);
			QuickAccessActivity.refreshList(listener.owner);
		}
	}

}
