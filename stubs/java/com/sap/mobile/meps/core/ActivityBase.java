// Stand-in for the framework's screen base class. It draws the app's own frame: a title bar (back
// arrow, title icon, title, options-menu button), the screen's content, and a footer area for
// buttons. It hands a start parameter in memory to the screen it starts, shows a waiting dialog,
// and runs the *OnAppConsistent hooks only once the user has logged on (or chosen offline mode);
// otherwise it returns to the launcher screen.
package com.sap.mobile.meps.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityRequestStatus;
import com.sap.mobile.meps.core.data.RequestBase;

import java.util.HashMap;
import java.util.Map;

public class ActivityBase<T> extends Activity {
	private static final String PARAMETER_KEY = "meps.parameter";
	private static final int START_REQUEST_CODE = 100;
	private static final Map<Integer, Object> parameters = new HashMap<Integer, Object>();
	private static int nextParameterKey = 1;
	private static Activity topActivity;

	/** Set by screens while they load. */
	protected boolean isRefreshing = false;

	private T parameter;
	private boolean framed;
	private ProgressDialog waitingDialog;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topActivity = this;
		if (!AppContext.isAppConsistent()) {
			startActivity(new Intent(this, AppContext.getLauncherActivity()));
			finish();
			return;
		}
		parameter = (T) parameters.get(getIntent().getIntExtra(PARAMETER_KEY, 0));
		super.setContentView(R.layout.base_layout);
		framed = true;
		findViewById(R.id.mafActionBar).findViewWithTag("up").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.mafActionBar).findViewWithTag("menu").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		onCreateOnAppConsistent(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		topActivity = this;
		if (!isFinishing()) {
			onResumeOnAppConsistent();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!isFinishing()) {
			onPostResumeOnAppConsistent();
		}
	}

	@Override
	protected void onDestroy() {
		dismissWaitingDialog();
		if (isFinishing()) {
			parameters.remove(getIntent().getIntExtra(PARAMETER_KEY, 0));
		}
		super.onDestroy();
	}

	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
	}

	protected void onResumeOnAppConsistent() {
	}

	protected void onPostResumeOnAppConsistent() {
	}

	/** The screen that was created or resumed last. */
	public static Context getTopActivityContext() {
		return topActivity != null ? topActivity : AppContext.getAppContext();
	}

	/** The object handed to startActivity by the screen that started this one. */
	public T getParameter() {
		return parameter;
	}

	public void startActivity(Class<?> activity, boolean finishCurrent) {
		startActivity(activity, null, finishCurrent);
	}

	/** Starts the screen (its result comes back to onActivityResult) and hands it the parameter. */
	public void startActivity(Class<?> activity, Object parameter, boolean finishCurrent) {
		Intent intent = new Intent(this, activity);
		if (parameter != null) {
			int key = nextParameterKey++;
			parameters.put(key, parameter);
			intent.putExtra(PARAMETER_KEY, key);
		}
		startActivityForResult(intent, START_REQUEST_CODE);
		if (finishCurrent) {
			finish();
		}
	}

	/** Puts the layout into the frame's content area. */
	@Override
	public void setContentView(int layoutResID) {
		ViewGroup content = (ViewGroup) findViewById(R.id.main_content_container);
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	/** Shows the layout alone, without the frame. */
	public void setContentViewNoFrame(int layoutResID) {
		framed = false;
		super.setContentView(layoutResID);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (framed) {
			((TextView) findViewById(R.id.action_bar_text)).setText(title);
		}
	}

	public void setTitleIcon(int drawableId) {
		if (framed) {
			((ImageView) findViewById(R.id.action_bar_icon)).setImageResource(drawableId);
		}
	}

	public void hideActionBarLeftArrow() {
		if (framed) {
			findViewById(R.id.mafActionBar).findViewWithTag("up").setVisibility(View.GONE);
		}
	}

	public void addViewToFooter(View view) {
		((ViewGroup) findViewById(R.id.ll_footer_content)).addView(view,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setFooterVisible(boolean visible) {
		findViewById(R.id.ll_footer).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showWaitingDialog(int messageId) {
		dismissWaitingDialog();
		waitingDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
	}

	public void dismissWaitingDialog() {
		if (waitingDialog != null) {
			if (waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			waitingDialog = null;
		}
	}

	/** Default handling of a failed query: the error is shown; the load ends when the chain stops. */
	public EntityManager.ProcessCode entityQueryError(EntityDescriptor descriptor, EntityRequestStatus status,
			String message, boolean isLast) {
		EntityManager.ProcessCode code = ErrorDisplay.show(this, null, status, message, isLast);
		if (code == EntityManager.ProcessCode.STOP) {
			dismissWaitingDialog();
			isRefreshing = false;
		}
		return code;
	}

	/** Default handling of a failed custom request: the error is shown. */
	public EntityManager.ProcessCode entityCustomRequestError(RequestBase request, EntityRequestStatus status,
			String message) {
		dismissWaitingDialog();
		return ErrorDisplay.show(this, request, status, message, true);
	}
}
