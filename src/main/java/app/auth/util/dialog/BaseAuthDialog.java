package app.auth.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

	/**
	 * A one-dp line down the parent between its children. It is the parent's divider, not a child:
	 * it takes the row's height and asks for none, so the row is as high as its children.
	 */
	protected void addVerticalDivider(LinearLayout parent) {
		GradientDrawable divider = new GradientDrawable();
		divider.setSize(dp(1), 0);
		divider.setColor(Color.parseColor("#c8c8c8"));
		parent.setDividerDrawable(divider);
		parent.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	}

	public void showDialog() {
		show();
	}
}
