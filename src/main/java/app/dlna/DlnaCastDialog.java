/*
 * Lets the user pick a UPnP media renderer and send it the media URL. The constructor builds a
 * ControlPoint and starts its search on a new thread; discovery callbacks add MediaRenderer
 * devices to devices, with duplicates removed by location. show opens the dialog and starts a
 * low-priority thread that posts a list rebuild to the UI every 1.5 seconds while scanning is
 * true; dismissal or destroy ends it. Picking a device sends SetAVTransportURI and then Play in a
 * background task and toasts the outcome.
 */
package app.dlna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;

import java.util.Vector;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

import app.media.BaseDialog;
import app.media.ResourceIds;
import app.media.LayoutIds;

public class DlnaCastDialog extends BaseDialog {

	private static final String logTag = "DlnaCastDialog";

	/**
	 * Volatile because it is created in the constructor, started on the search thread and nulled
	 * by destroy.
	 */
	private volatile ControlPoint controlPoint;

	/**
	 * A synchronized Vector, since discovery callbacks add to it while the UI thread reads
	 * snapshots of it.
	 */
	private Vector<Device> devices = new Vector<>();

	private Dialog dialog;

	private volatile boolean scanning = true;

	/**
	 * Device discovery starts here, before show, so devices can already be listed when the dialog
	 * opens.
	 */
	public DlnaCastDialog(Context ctx, Supplier<String> mediaUrlProvider) {
		super(ctx, mediaUrlProvider);
		initControlPoint();
	}

	private void cast(String mediaUrl, Device device) {
		Log.d(logTag, "DLNA投屏 mediaUrl=" + mediaUrl);
		AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
		options.message = "casting...";
		// The background task returns null on success or an error message, which onResult shows as
		// a toast; context must be an Activity for the cast.
		AsyncTaskUtil.execute((Activity) context, options, new AsyncTaskUtil.BackgroundTask() {

			@Override
			public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {

				try {
					Service avtransService = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
					Action transportAction = avtransService.getAction("SetAVTransportURI");
					if (transportAction == null) {
						return "cast fail: transportAction not found";
					}

					// InstanceID 0 and Speed 1 are the standard AVTransport values for the default
					// instance and normal-speed playback.
					transportAction.setArgumentValue("InstanceID", 0);
					transportAction.setArgumentValue("CurrentURI", mediaUrl);
					boolean status = transportAction.postControlAction();
					// Play is only sent after the renderer accepted the URI; each failure returns
					// the UPnP status description.
					if (status) {
						Action playAction = avtransService.getAction("Play");
						if (playAction == null) {
							return "cast fail: play action not found";
						}
						playAction.setArgumentValue("InstanceID", 0);
						playAction.setArgumentValue("Speed", 1);
						status = playAction.postControlAction();
						if (!status) {
							return "cast fail to play: " + playAction.getStatus().getDescription();
						}
						return null;
					} else {
						return "cast fail to transport: " + transportAction.getStatus().getDescription();
					}
				} catch (Exception e) {
					// Any exception becomes a failure message instead of escaping the task.
					e.printStackTrace();
					return "cast fail: " + e.getMessage();
				}
			}

			@Override
			public void onResult(Object result) {
				if (result == null) {
					Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void onDialogDismiss(DialogInterface dialog) {
		this.scanning = false;
	}

	private void onCancelClick(View t) {
		DialogHelper.dismiss(dialog);
	}

	private void refreshDevices(JListView lv) {

		Log.d(logTag, "DLNA投屏刷新设备列表开始");

		while (scanning) {
			try {
				// Sleeps before each refresh because show already filled the list once; an
				// interrupt ends the loop.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}

			// 同步ui刷新列表
			ThreadUtil.runOnUi((Activity) context, () -> refreshList(lv));
		}

		Log.d(logTag, "DLNA投屏刷新设备列表结束");

	}

	private void refreshList(JListView lv) {
		updateList(lv);
	}

	private void searchDevices() {
		Log.d(logTag, "DLNA投屏:开始搜索dlna设备");
		try {
			// control point start
			controlPoint.start();
			// search device
			controlPoint.search();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(logTag, "DLNA投屏:搜索dlna启动完成");
	}

	/**
	 * Synchronized so two rebuilds never interleave. The list is cleared and refilled from
	 * a copy of devices taken under its lock, as discovery threads add to it, then redrawn once
	 * at the end.
	 */
	private synchronized void updateList(JListView lv) {
		lv.getAdapter().clear(false);
		for (Device device : devices.toArray(new Device[0])) {
			// Manufacturer becomes the title and friendly name the subtitle, each falling back to
			// "unknown" when null or empty.
			String name = device.getManufacture();
			String subtitle = device.getFriendlyName();

			if (StringUtils.isEmpty(name)) {
				name = "unknown";
			}

			if (StringUtils.isEmpty(subtitle)) {
				subtitle = "unknown";
			}

			JSONObject item = new JSONObject();
			item.put("title", name);
			item.put("subtitle", subtitle);
			item.put("device", device);
			lv.addItem(item, LayoutIds.deviceItem, false);
		}

		lv.getAdapter().notifyDataSetChanged();
	}

	private void initControlPoint() {
		controlPoint = new ControlPoint();
		controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
			@Override
			public void deviceAdded(Device dev) {
				// Only MediaRenderer devices are kept; other UPnP device types are ignored.
				if ("urn:schemas-upnp-org:device:MediaRenderer:1".equals(dev.getDeviceType())) {
					boolean devFound = false;
					for (Device device : devices.toArray(new Device[0])) {
						// Duplicates are found by location URL over a snapshot; a renderer
						// announced twice with the same location is stored once.
						if (device.getLocation().equals(dev.getLocation())) {
							devFound = true;
							break;
						}
					}
					if (!devFound) {
						devices.add(dev);
					}

					Log.d(logTag, "DLNA投屏: Device was added, device name:" + dev.getFriendlyName());
				}
			}

			@Override
			public void deviceRemoved(Device dev) {
			}
		});

		// Search runs on its own thread, so the constructor returns without waiting for the
		// control point to start.
		new Thread(() -> searchDevices()).start();
	}

	public void destroy() {
		if (controlPoint != null) {
			controlPoint.stop();
			controlPoint = null;
		}
		scanning = false;
		Log.d(logTag, "DLNA投屏销毁");
	}

	// mediaUrl为实际视频地址
	public void show() {
		dialog = DialogHelper.create((Activity) context, LayoutIds.castDialog);
		// Not cancelable, so the dialog closes only through the cancel button or a device pick.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(dialog -> {
			onDialogDismiss(dialog);
		});

		View root = dialog.getWindow().getDecorView().getRootView();

		JListView lv = root.findViewById(ResourceIds.deviceList);
		lv.setOnListClickListener(new JListView.OnListClickListener() {

			@Override
			public void onClick(View view, JSONObject item, int position) {
				Device device = (Device) item.get("device");
				// The media URL is read from the supplier at click time; the dismiss that follows
				// stops the refresh loop through the dismiss listener.
				cast(getMediaUrl(), device);
				DialogHelper.dismiss(dialog);
			}
		});

		root.findViewById(ResourceIds.cancelButton).setOnClickListener(v -> onCancelClick(v));

		updateList(lv);

		DialogHelper.show(dialog);

		// Reset to true before the thread starts, since an earlier dismissal left it false.
		this.scanning = true;

		Thread newThread = new Thread(() -> this.refreshDevices(lv));
		newThread.setPriority(Thread.MIN_PRIORITY);
		newThread.start();
	}

}
