/*
 * Input-dialog callback for changing a quick-access entry's URL: on confirm it updates the entry
 * with the stored id and reloads the owning activity's list.
 */
package app.list;

import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.entity.QuickAccess;

class EditUrlCallback extends DialogHelper.InputCallback {

	final QuickAccessItemListener listener;

	final long entryId;

	EditUrlCallback(QuickAccessItemListener listener, long id) {
		entryId = id;
		this.listener = listener;
	}

	@Override
	public void onResult(boolean success, String value) {
		if (success) {
			QuickAccess.updateUrl(entryId, value);
			QuickAccessActivity.refreshList(listener.owner);
		}
	}

}
