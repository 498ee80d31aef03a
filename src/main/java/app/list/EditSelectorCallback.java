/*
 * Input-dialog callback for editing one selector: on confirm it stores the new text under the
 * saved id and reloads the owning activity's list.
 */
package app.list;

import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.entity.DomBlock;

class EditSelectorCallback extends DialogHelper.InputCallback {

	final DomBlockItemListener listener;

	final long id;

	EditSelectorCallback(DomBlockItemListener listener, long id) {
		this.id = id;
		this.listener = listener;
	}

	@Override
	public void onResult(boolean success, String value) {
		if (success) {
			DomBlock.updateSelector(id, value);
			DomBlockActivity.refreshList(listener.owner);
		}
	}

}
