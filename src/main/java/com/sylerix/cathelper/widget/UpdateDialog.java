/*
 * Alert dialog for an available update. The positive button calls the listener's listener method,
 * while the negative button and cancelling (back or a tap outside) both call dismiss.
 */
package com.sylerix.cathelper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UpdateDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Must not be null: both buttons and cancelling call into it.
	 */
	private UpdateListener listener;

	public UpdateDialog(Context context, UpdateListener listener,
			String title, String message) {
		super(context);
		this.listener = listener;
		setTitle(title);
		setMessage(message);
		setButton(BUTTON_POSITIVE, "立即更新", this);
		setButton(BUTTON_NEGATIVE, "以后再说", this);
		setOnCancelListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE)
			listener.listener();
		else
			listener.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		listener.dismiss();
	}

	public interface UpdateListener {
		void listener();

		void dismiss();
	}
}
