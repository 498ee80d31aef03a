/*
 * Input-dialog callback that, when the dialog is confirmed, saves the entered selector for the
 * owner activity's host and reloads its list.
 */
package app.list;

import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.entity.DomBlock;

class AddSelectorCallback extends DialogHelper.InputCallback {

	final DomBlockActivity owner;

	AddSelectorCallback(DomBlockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(boolean success, String value) {
		if (success) {
			DomBlock.addDomBlock(DomBlockActivity.getHost(owner), value);
			DomBlockActivity.refreshList(owner);
		}
	}

}
