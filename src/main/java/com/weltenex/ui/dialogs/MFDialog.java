/*
 * Every static helper builds a new MFDialog, sets the title only when it is not null, passes the
 * message through toHtml and attaches its buttons or content. It then calls show and returns the
 * dialog, so the caller can dismiss or change it later. The int overloads resolve resource ids
 * with the context and pass on to the String forms, which hold the real work. Button handlers
 * dismiss the dialog before running the caller's Runnable, and a null Runnable means the button
 * only closes it.
 */
package com.weltenex.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;

/**
 * The app's dialogs: an AlertDialog with resource id forms of its setters, and static helpers that
 * build, show and return the common kinds (OK, yes/no, single choice, indeterminate progress).
 * Messages may be plain text or simple HTML (line breaks as &lt;br /&gt;).
 */
public class MFDialog extends AlertDialog {

	public MFDialog(Context context) {
		super(context);
	}

	public void setMessage(int messageRes) {
		// Resource id forms resolve the string with the dialog's own context and use the
		// AlertDialog setter, so they behave like the CharSequence forms.
		setMessage(getContext().getString(messageRes));
	}

	public void setPositiveButton(int labelRes, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, getContext().getString(labelRes), listener);
	}

	public void setNeutralButton(int labelRes, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, getContext().getString(labelRes), listener);
	}

	public void setNegativeButton(int labelRes, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, getContext().getString(labelRes), listener);
	}

	/**
	 * Sets the view with the same padding (in pixels) on every side.
	 */
	public void setView(View view, int padding) {
		// AlertDialog takes the spacing as left, top, right, bottom, in pixels.
		setView(view, padding, padding, padding, padding);
	}

	/* ---------------- OK ---------------- */

	public static MFDialog showOKDialog(Context context, String message) {
		// A null title leaves the dialog without a title.
		return showOKDialog(context, null, message, null);
	}

	public static MFDialog showOKDialog(Context context, int messageRes) {
		return showOKDialog(context, null, context.getString(messageRes), null);
	}

	public static MFDialog showOKDialog(Context context, int titleRes, int messageRes) {
		return showOKDialog(context, context.getString(titleRes), context.getString(messageRes), null);
	}

	/**
	 * onOk runs when the OK button is pressed; it may be null.
	 */
	public static MFDialog showOKDialog(Context context, String title, String message, final Runnable onOk) {
		MFDialog dialog = new MFDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(toHtml(message));
		dialog.setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Closed first, so onOk runs with the dialog already gone.
				d.dismiss();
				if (onOk != null) {
					onOk.run();
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/* ---------------- Yes / No ---------------- */

	public static MFDialog showYesNoDialog(Context context, int titleRes, int messageRes, Runnable onYes, Runnable onNo) {
		return showYesNoDialog(context, context.getString(titleRes), context.getString(messageRes), onYes, onNo);
	}

	public static MFDialog showYesNoDialog(Context context, String title, String message, Runnable onYes, Runnable onNo) {
		// The labels come from the R.string.ja and R.string.nej resources.
		return showYesNoDialog(context, title, message, context.getString(R.string.ja), onYes, context.getString(R.string.nej), onNo);
	}

	/**
	 * onYes and onNo run after the dialog is closed by their button; either may be null.
	 */
	public static MFDialog showYesNoDialog(Context context, String title, String message, String yesLabel, final Runnable onYes,
			String noLabel, final Runnable onNo) {
		MFDialog dialog = new MFDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(toHtml(message));
		dialog.setButton(BUTTON_POSITIVE, yesLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				if (onYes != null) {
					onYes.run();
				}
			}
		});
		// Closing the dialog another way, such as with Back, runs neither Runnable, since each one
		// is called only from its own button's handler.
		dialog.setButton(BUTTON_NEGATIVE, noLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				if (onNo != null) {
					onNo.run();
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/* ---------------- Single choice ---------------- */

	public static MFDialog showSingleChoiceDialog(Context context, int titleRes, CharSequence[] items, DialogInterface.OnClickListener listener) {
		return showSingleChoiceDialog(context, context.getString(titleRes), null, items, listener);
	}

	public static MFDialog showSingleChoiceDialog(Context context, CharSequence title, CharSequence[] items, DialogInterface.OnClickListener listener) {
		return showSingleChoiceDialog(context, title, null, items, listener);
	}

	/**
	 * A list of items, with an optional message above it. Choosing an item calls the listener
	 * with its index and closes the dialog; Cancel closes it without a choice.
	 */
	public static MFDialog showSingleChoiceDialog(Context context, CharSequence title, String message, CharSequence[] items,
			final DialogInterface.OnClickListener listener) {
		// Final so the item click handler can pass this dialog to the listener.
		final MFDialog dialog = new MFDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		if (message != null) {
			MFTextView txtMessage = new MFTextView(context);
			int padding = (int) UITools.DpToPixels(context, 16);
			txtMessage.setPadding(padding, padding, padding, padding);
			txtMessage.setText(toHtml(message));
			content.addView(txtMessage);
		}
		ListView list = new ListView(context);
		// Rows show each item through the platform's one-line layout, so a row's position is its
		// index in items.
		list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// listener must not be null, as it is called with no check; which is the clicked
				// index.
				listener.onClick(dialog, position);
				// The listener may have closed the dialog itself, so dismiss runs only while the
				// dialog still shows.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		content.addView(list);
		dialog.setView(content);

		// Cancel only dismisses; the listener is not called, so no choice is reported.
		dialog.setButton(BUTTON_NEGATIVE, context.getString(R.string.annuller), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	/* ---------------- Progress ---------------- */

	/**
	 * A spinner with a message; Back closes it.
	 */
	public static MFDialog showInderminateProgressDialog(Context context, String title, String message) {
		// Cancelable by default, so Back can close the progress dialog.
		return showInderminateProgressDialog(context, title, message, true);
	}

	public static MFDialog showInderminateProgressDialog(Context context, String title, String message, boolean cancelable) {
		MFDialog dialog = new MFDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}

		int padding = (int) UITools.DpToPixels(context, 16);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		MFTextView txtMessage = new MFTextView(context);
		txtMessage.setPadding(padding, 0, 0, 0);
		// A null message leaves the text view empty beside the spinner.
		txtMessage.setText(message != null ? toHtml(message) : null);
		content.addView(txtMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		dialog.setView(content);
		// cancelable governs Back only; a touch outside never closes this dialog.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Text with tags is shown as HTML; plain text is shown as it is, line breaks included.
	 */
	private static CharSequence toHtml(String message) {
		if (message == null) {
			return null;
		}
		return message.indexOf('<') >= 0 ? Html.fromHtml(message) : message;
	}
}
