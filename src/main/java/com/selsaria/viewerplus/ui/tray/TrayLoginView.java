/*
 * Shows one of two layouts in the tray: a "login" prompt or a "hello user" container with the
 * user's name. The choice depends on the login state held by the application's user manager. The
 * view registers with the hosting activity's life cycle. On resume it redraws from the current
 * state and starts listening for login events. On pause it stops listening, so only a successful
 * login that arrives while the host is resumed switches the view live.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class TrayLoginView extends LinearLayout implements VPLifeCycleCallback {

	/** container: "login" label */
	protected LinearLayout containerNotLoggedUser;

	/** container: "hello user" label */
	protected LinearLayout containerHelloUser;

	/**
	 * text view inside containerNotLoggedUser layout, contains "login" text
	 */
	private TypefacedTextView loginTextView;

	/**
	 * text view showing the logged user's name
	 */
	protected TypefacedTextView userNameTxt;

	private ImageView loginImage;

	protected AbstractVPUserManager userManager;

	private OnLoginEventListener onLoginEventListener;

	public TrayLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors share init, so views built from XML and views built in code get the
		// same wiring.
		init(context);
	}

	public TrayLoginView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_tray_login, this);
		// The context is cast to VPLifeCycleInterface, so the view must be created inside a host
		// that implements it, or construction fails with a ClassCastException.
		getActivity().registerForLifeCycle(this);
		containerNotLoggedUser = (LinearLayout) findViewById(R.id.container_not_logged_user);
		containerHelloUser = (LinearLayout) findViewById(R.id.container_hello_user);
		loginTextView = (TypefacedTextView) findViewById(R.id.tray_login_label);
		userNameTxt = (TypefacedTextView) findViewById(R.id.tray_login_username_label);
		loginImage = (ImageView) findViewById(R.id.tray_login_image);
		userManager = VPApplication.getInstance().getUserManager();

		// One listener instance is kept in a field so the same object that onResume adds can later
		// be removed by onPause. A failed login is ignored, and the view keeps whatever it showed.
		onLoginEventListener = new OnLoginEventListener() {
			@Override
			public void onLoginSuccess() {
				TrayLoginView.this.onLoginSuccess();
			}

			@Override
			public void onLoginFail(String errorDetail, VPUserManager.WebServiceStatusCodeResponse responseStatus) {
			}

		};
	}

	private VPLifeCycleInterface getActivity() {
		return (VPLifeCycleInterface) getContext();
	}

	private void onLoginSuccess() {
		userLoggedView();
	}

	@Override
	public void onPause() {
		// Paired with the add in onResume, so while paused the manager holds no reference to this
		// view's listener.
		userManager.removeOnLoginEventListener(onLoginEventListener);
	}

	@Override
	public void onResume() {
		/* check if user is logged or not, and find out which menu to show */
		if (userManager.isUserLoggedIn()) {
			userLoggedView();
		} else
			userNotLoggedView();
		userManager.addOnLoginEventListener(onLoginEventListener);
	}

	protected void userLoggedView() {
		containerNotLoggedUser.setVisibility(View.GONE);
		containerHelloUser.setVisibility(View.VISIBLE);
		// The display name falls back to the username when the name is null. For example, name
		// null and username "abc" shows "abc". getUser() must be non-null here.
		String userName = userManager.getUser().getName() != null ? userManager.getUser().getName() : userManager
				.getUser().getUsername();
		userNameTxt.setText(userName);
	}

	/**
	 * Only visibility changes here; userNameTxt keeps the last name it was given.
	 */
	private void userNotLoggedView() {
		containerNotLoggedUser.setVisibility(View.VISIBLE);
		containerHelloUser.setVisibility(View.GONE);
	}
}
