/*
 * Builds and shows a themed dialog holding one text field with a title and two buttons, so the
 * user can type or edit a string. The nested Builder collects the title, texts, listeners and
 * input settings. Its create() inflates the layout, wires the buttons and the field, and sizes the
 * window. The static Show overloads chain these calls and display the result. The field created
 * there is kept in contentText, which setCurrentText and getCurrentText then write and read.
 */
package com.brasavel.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Selection;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.EditTextUtils;

public class TextEditDialog extends Dialog {
	private EditText contentText;

	/**
	 * Read and cleared by the field's click listener set in create(). It is true until the first
	 * tap on the field, which selects all text once and then clears it, so later taps do not
	 * select all again.
	 */
	private boolean isFirstClick = true;

	public TextEditDialog(Context context) {
		super(context);
	}

	public TextEditDialog(Context context, int theme) {
		super(context, theme);
	}

    /**
     * Binds the given listeners to the OK and Cancel buttons. A null listener makes that button
     * only dismiss, as create() arranges. The field keeps the Builder's default limit and length.
     */
    public static void Show(Context mContext, String title, String defaultText, DialogInterface.OnClickListener positive,
                            DialogInterface.OnClickListener negative) {
        Builder builder = new Builder(mContext);
        builder.setTitle(title)
                .setDefaultText(defaultText)
                .setPositiveButton(R.string.ok, positive)
                .setNegativeButton(R.string.cancel,
                        negative);
        TextEditDialog dialog = builder.create();
        dialog.show();
    }
    public static void Show(Context mContext, String title, String defaultText, DialogInterface.OnClickListener positive,
                            DialogInterface.OnClickListener negative,int inputType) {
        Builder builder = new Builder(mContext);
        builder.setTitle(title)
                .setDefaultText(defaultText)
                .setPositiveButton(R.string.ok, positive)
                .setNegativeButton(R.string.cancel,
                        negative);
        TextEditDialog dialog = builder.create();
        // Applied after create(), so this type replaces whatever type create() or the layout left
        // on the field.
        dialog.contentText.setInputType(inputType);
        dialog.show();
    }

    public static void Show(Context mContext, String title, String defaultText, DialogInterface.OnClickListener positive,
                            DialogInterface.OnClickListener negative,int inputType,String limit,int maxLength) {
        Builder builder = TextEditDialog.builder(mContext);
        builder.setTitle(title)
                .setDefaultText(defaultText)
                .setPositiveButton(R.string.ok, positive)
                .setNegativeButton(R.string.cancel,
                        negative);
        TextEditDialog dialog = builder.create();
        dialog.contentText.setInputType(inputType);
        // Runs limitInput a second time, with the caller's limit and maxLength, after create() has
        // already applied the Builder defaults.
        EditTextUtils.limitInput(dialog.contentText, limit, maxLength);
        dialog.show();
    }

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	/**
	 * Only works on a dialog from create(), since that is where contentText is assigned.
	 */
	public void setCurrentText(String s) {
		contentText.setText(s);
		// Moves the cursor to the end of the new text: a 5-character string puts the selection at
		// 5, so typing appends.
		Selection.setSelection(contentText.getText(), contentText.getText()
				.length());
	}

	public String getCurrentText() {
		return contentText.getText().toString();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String defaultText;
		private String hintText;
		private String positiveButtonText;
		private String negativeButtonText;
		private EditText contentView;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Pattern passed to EditTextUtils.limitInput unless setLimit gets a non-null, non-empty
		 * value.
		 */
		private String limit = "[，,#]";
		/**
		 * Zero means unset: create() applies inputType and gravity only when they are greater than
		 * zero, keeping the layout's own settings otherwise.
		 */
		private int inputType;
		private int gravity;
		/**
		 * Length cap handed to limitInput, kept at 16 unless setMaxlength gets a positive value.
		 */
		private int maxLength = 16;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLimit(String limit) {
			if (limit != null && !"".equals(limit)) {
				this.limit = limit;
			}
			return this;
		}

		public Builder setMaxlength(int maxlength) {
			// Zero or negative values are ignored, so the cap keeps its previous value.
			if (maxlength > 0) {
				this.maxLength = maxlength;
			}
			return this;
		}

		public Builder setDefaultText(String defaultText) {
			this.defaultText = defaultText;
			return this;
		}

		public Builder setHintText(String defaultText) {
			this.hintText = defaultText;
			return this;
		}

		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setDefaultText(int defaultText) {
			this.defaultText = (String) context.getText(defaultText);
			return this;
		}

		public Builder setHintText(int hintText) {
			this.hintText = (String) context.getText(hintText);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(EditText v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setOnDismissListener(
				DialogInterface.OnDismissListener dismissListener) {
			this.dismissListener = dismissListener;
			return this;
		}

		/**
		 * Each call builds a new dialog from the Builder's current fields. Any null button label
		 * falls back to a string resource here.
		 */
		public TextEditDialog create() {
			final TextEditDialog dialog = new TextEditDialog(context, R.style.SW_Dialog);

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.dialog_edit_text, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.tvTitle)).setText(title);
			// A missing label falls back to the OK resource; the negative button below does the
			// same with Cancel.
			if (positiveButtonText == null) {
                positiveButtonText = context.getResources().getString(R.string.ok);
			}
			Button positiveBtn = (Button) layout
					.findViewById(R.id.positiveButton);
			positiveBtn.setText(positiveButtonText);
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener, that listener gets the dialog and BUTTON_POSITIVE, and the
					// dialog stays open unless the listener dismisses it. Without one, the click
					// only dismisses.
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			if (negativeButtonText == null) {
                negativeButtonText = context.getResources().getString(R.string.cancel);
			}
			Button negativeBtn = (Button) layout
					.findViewById(R.id.negativeButton);
			negativeBtn.setText(negativeButtonText);
			dialog.setContentView(layout);
			layout.findViewById(R.id.negativeButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same rule as the positive button: a given listener gets
							// BUTTON_NEGATIVE and must dismiss the dialog itself.
							if (negativeButtonClickListener != null) {
								negativeButtonClickListener
										.onClick(
												dialog,
												DialogInterface.BUTTON_NEGATIVE);
							} else {
								dialog.dismiss();
							}
						}
					});
			// The field from the inflated layout replaces any EditText passed to setContentView
			// and becomes the dialog's contentText.
			contentView = (EditText) layout.findViewById(R.id.etContent);
			dialog.contentText = contentView;
			if (defaultText != null) {
				dialog.contentText.setText(defaultText);
				// Selecting the default text lets the first keystroke replace it instead of
				// appending.
				dialog.contentText.selectAll();
			}
			if (hintText != null) {
				dialog.contentText.setHint(hintText);
			}
			// select everything on the first tap only
			dialog.contentText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isFirstClick) {
						dialog.contentText.selectAll();
						dialog.isFirstClick = false;
					}
				}
			});
			// Every created dialog gets this limit, using the default pattern and a cap of 16
			// unless the setters changed them.
			EditTextUtils.limitInput(dialog.contentText, limit, maxLength);
			if (inputType > 0) {
				dialog.contentText.setInputType(inputType);
			}
			if (gravity > 0) {
				dialog.contentText.setGravity(gravity);
			}
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}

            Window window = dialog.getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Sets the window to three quarters of the display width: 1080 px gives 810 after the
            // int cast truncates. The height follows the content.
            lp.width = (int) (display.getWidth() * 0.75);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

			return dialog;
		}

	}
}
