package app.auth.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** A spinner shown over the screen while a request runs. */
public class LoadingDialog {
	private final Dialog dialog;

	public LoadingDialog(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
	}

	/** Shows the spinner; the user may dismiss it with back when cancelable. */
	public void show(boolean cancelable) {
		dialog.setCancelable(cancelable);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void setActive(boolean cancelable) {
		show(cancelable);
	}

	public void hide() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
