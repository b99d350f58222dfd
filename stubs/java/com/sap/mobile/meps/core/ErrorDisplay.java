// Stand-in for the framework's error display: tells the user that a request failed.
package com.sap.mobile.meps.core;

import android.app.Activity;
import android.app.AlertDialog;

import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityRequestStatus;

public class ErrorDisplay {

	/**
	 * Shows the error in a dialog titled by its kind. The entity manager stops after the last step
	 * of a chain and when the server cannot be reached; otherwise it goes on with the next step.
	 */
	public static EntityManager.ProcessCode show(Activity activity, Object request, EntityRequestStatus status,
			String message, boolean isLast) {
		int title;
		switch (status) {
		case CLIENT_ERROR:
			title = R.string.error_title_client_error;
			break;
		case NETWORK_ERROR:
			title = R.string.error_title_network_error;
			break;
		default:
			title = R.string.error_title_default;
		}
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity).setTitle(title)
					.setMessage(message == null ? activity.getString(R.string.error_message_default) : message)
					.setPositiveButton(R.string.error_message_ok_button_text, null).show();
		}
		return isLast || status == EntityRequestStatus.NETWORK_ERROR ? EntityManager.ProcessCode.STOP
				: EntityManager.ProcessCode.CONTINUE;
	}
}
