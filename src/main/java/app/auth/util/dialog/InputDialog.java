/*
 * Builds its view in code: a label, a single-line text field, then a row holding Cancel and Submit
 * that share the width equally with a divider between them. Cancel goes through cancel(), so the
 * button and back both end in onCanceled. Submit closes the dialog without that listener and
 * passes the text on. The static show only constructs the dialog, so the caller still has to
 * display it, for example with showDialog().
 */
package app.auth.util.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.AuthRequest;
import app.auth.StringRes;

/**
 * Asks for one line of text (a new collection's name): Submit hands it to the callback, Cancel or
 * back calls onCanceled.
 */
public class InputDialog extends BaseAuthDialog {

	public interface InputCallback {
		void submit(String result);
		void onCanceled();
	}

	private InputDialog(AuthRequest auth, final InputCallback callback) {
		super(auth);
		// This must come before setContentView, because Android refuses window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.parseColor("#ececec"));

		TextView label = new TextView(context);
		label.setText(StringRes.CATEGORY_LABEL);
		label.setPadding(dp(12), dp(12), dp(12), 0);
		root.addView(label);

		final EditText input = new EditText(context);
		input.setSingleLine();
		root.addView(input);

		addHorizontalDivider(root);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText(StringRes.CANCEL);
		// A width of 0 with weight 1 on both buttons splits the row in half.
		cancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel);
		// This sets the divider on the row itself, drawn between its children, so it doesn't
		// matter that Submit is added afterwards.
		addVerticalDivider(buttons);
		Button submit = new Button(context);
		submit.setText(StringRes.SUBMIT);
		submit.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(submit);
		root.addView(buttons);
		setContentView(root);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onCanceled();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel() rather than dismiss(), so the OnCancelListener fires and the callback
				// hears onCanceled exactly as it does for back.
				cancel();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// dismiss() doesn't fire the cancel listener, so a submit never also reports
				// onCanceled. The text is passed untrimmed and may be empty.
				dismiss();
				callback.submit(input.getText().toString());
			}
		});
	}

	public static InputDialog show(AuthRequest auth, InputCallback callback) {
		return new InputDialog(auth, callback);
	}
}
