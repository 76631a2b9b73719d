/*
 * Builds a two-button confirm/cancel dialog through a nested Builder. The caller sets a positive
 * listener, a negative listener or both, then calls create(). create() inflates the layout, finds
 * the OK and cancel buttons, attaches each listener behind a fast-click guard, and returns the
 * dialog without showing it.
 */
package com.zalbezo.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.MResource;

public class HintDialog extends Dialog {

	public HintDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Keeps the dialog and views from the latest create() call, so the click handlers can pass
	 * that dialog to the listeners.
	 */
	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private HintDialog dialog;
		private TextView okButton, cancelButton;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		public HintDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Failures in style, layout or view lookup are only printed here; the code after the
			// catch still runs.
			try{
				dialog = new HintDialog(context, MResource.getIdByName(context, "style", "Dialog"));
				contentView = inflater.inflate(MResource.getIdByName(context, "layout", "dialog_hide_layout"), null);
				dialog.addContentView(contentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				okButton = contentView.findViewById(MResource.getIdByName(context, "id", "im_hide_ok"));
				cancelButton = contentView.findViewById(MResource.getIdByName(context, "id", "im_hide_cancel"));
			}catch (Exception e){
				e.printStackTrace();
			}

			// A button whose listener was never set gets no click handler.
			if (positiveListener != null) {
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ClickGuard is keyed by view id, so rapid repeat taps on the same button
						// are dropped.
						if (ClickGuard.isFastClick(v.getId())) {
							// 判断为快速点击，不处理点击事件
							return;
						}
						// The button is disabled before the listener runs, so it fires at most
						// once per created dialog. Dismissing the dialog is left to the listener.
						okButton.setClickable(false);
						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}


			if (negativeListener != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (ClickGuard.isFastClick(v.getId())) {
							// 判断为快速点击，不处理点击事件
							return;
						}
						cancelButton.setClickable(false);
						negativeListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}

			// Sets contentView as the dialog's content again after the handlers are attached,
			// replacing what addContentView put there.
			dialog.setContentView(contentView);
			return dialog;
		}
	}
}
