/*
 * Builds a themed dialog from the dialog_custom layout. The Builder collects a title, message,
 * colour, button texts with their listeners and cancelability; create inflates the layout, hides
 * any part whose text is null or empty, and wires each shown button to call its listener and then
 * dismiss. The window width is set to three quarters of the screen width, and show is create
 * followed by showing the result.
 */
package com.live.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.example.ppmap.R;
import com.live.utils.DisplayUtil;

public class CustomDialog extends Dialog {

	/**
	 * Takes a theme resource id; Builder.create passes R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static final class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String neutralText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener neutralListener;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * Both flags default to true, and no setter changes dismissOnClick, so every button press
		 * dismisses the dialog.
		 */
		private boolean cancelable = true;
		private boolean dismissOnClick = true;
		
		// 消息内容颜色
		private int messageColor;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			// A colour of 0 keeps the layout's own text colour, so setMessage resets any colour
			// set earlier.
			return setMessageAndColor(message, 0);
		}
		
		public Builder setMessageAndColor(String message, int color) {
			this.message = message;
			this.messageColor = color;
			return this;
		}

		/**
		 * A null or empty text hides the button; a null listener still leaves a button that only
		 * dismisses.
		 */
		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		@SuppressLint("InflateParams")
		public CustomDialog create() {
			// Each call builds a fresh dialog and view, so one Builder can create several
			// independent dialogs.
			final CustomDialog dialog = new CustomDialog(this.context, R.style.Dialog);
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the root's layout params are dropped; setContentView
			// below supplies MATCH_PARENT for both sides.
			View view = inflater.inflate(R.layout.dialog_custom, null);

			TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
			TextView tvMessage = (TextView) view
					.findViewById(R.id.dialog_message);
			// 设置消息颜色
			if (messageColor != 0) {
				tvMessage.setTextColor(messageColor);
			}
			Button btnPositive = (Button) view
					.findViewById(R.id.dialog_positive);
			Button btnNegative = (Button) view
					.findViewById(R.id.dialog_negative);

			Button btnNeutral = (Button) view.findViewById(R.id.dialog_neutral);// 中立按钮
			// 标题处理
			if (this.title != null && (!"".equals(this.title))) {
				tvTitle.setText(this.title);
			} else {
				tvTitle.setVisibility(View.GONE);
			}

			// Null and empty text hide the view; any other text, even spaces, is shown. The title
			// follows the same rule.
			if (this.message != null && (!"".equals(this.message))) {
				tvMessage.setText(this.message);
			} else {
				tvMessage.setVisibility(View.GONE);
			}

			if (this.positiveText != null && (!"".equals(this.positiveText))) {
				btnPositive.setText(this.positiveText);

				if (this.positiveListener != null) {
					// The listener runs first, receiving the dialog and BUTTON_POSITIVE as its
					// which value, and then the dialog dismisses.
					btnPositive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Builder.this.positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}

					});
				} else {
					// With no listener, the button still dismisses the dialog.
					btnPositive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				btnPositive.setVisibility(View.GONE);
			}

			// The negative and neutral buttons follow the positive button's rules, passing
			// BUTTON_NEGATIVE and BUTTON_NEUTRAL.
			if (this.negativeText != null && (!"".equals(this.negativeText))) {
				btnNegative.setText(this.negativeText);
				if (this.negativeListener != null) {
					btnNegative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Builder.this.negativeListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}
					});
				} else {
					btnNegative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				btnNegative.setVisibility(View.GONE);
			}

			// neutralText has no setter in this Builder, so this branch hides the neutral button
			// on every dialog it builds.
			if (this.neutralText != null && (!"".equals(this.neutralText))) {
				btnNeutral.setText(this.neutralText);
				if (this.neutralListener != null) {
					btnNeutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Builder.this.neutralListener.onClick(dialog,
									DialogInterface.BUTTON_NEUTRAL);
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}
					});
				} else {
					btnNeutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Builder.this.dismissOnClick) {
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				btnNeutral.setVisibility(View.GONE);
			}

			dialog.setContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// 宽度
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			// Three quarters of the screen width: on a 1080-pixel-wide screen, 1080 * 3 / 4 = 810.
			// Multiplying before the integer division avoids losing the fraction early.
			p.width = (DisplayUtil.getScreenWidth(this.context)) * 3 / 4;

			// With false, the Back key does not close the dialog, so only a button does.
			dialog.setCancelable(cancelable);
			return dialog;
		}

		/**
		 * Creates and shows a new dialog without keeping a reference, so the caller has no handle
		 * to dismiss it later.
		 */
		public void show() {
			create().show();
		}
	}
}
