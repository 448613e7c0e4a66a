package app.auth.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import app.AuthRequest;
import app.auth.util.LoadingDialog;

/**
 * Base of the service's dialogs, whose views are built in code: the session they act for, its
 * context, a loading spinner and helpers for sizes and dividers.
 */
public class BaseAuthDialog extends Dialog {
	protected Context context;
	protected AuthRequest authSession;
	protected LoadingDialog loading;

	public BaseAuthDialog(AuthRequest auth) {
		super(auth.getContext());
		this.context = auth.getContext();
		this.authSession = auth;
		this.loading = new LoadingDialog(context);
	}

	/** dp in pixels for this screen. */
	protected int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/** A one-dp line across the parent. */
	protected void addHorizontalDivider(LinearLayout parent) {
		View divider = new View(context);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
		divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
		parent.addView(divider);
	}

	/** A one-dp line down the parent. */
	protected void addVerticalDivider(LinearLayout parent) {
		View divider = new View(context);
		divider.setLayoutParams(new LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT));
		divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
		parent.addView(divider);
	}

	public void showDialog() {
		show();
	}
}
