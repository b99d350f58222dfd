/*
 * Base activity for this app that can run one server refresh after the next resume: setting
 * refreshOnPostResume, which is logged, makes onPostResumeOnAppConsistent call refresh(true) and
 * then clear the flag.
 */
package com.sap.mobile.hcm.hrapprovals;

import com.sap.mobile.meps.core.ActivityBase;
import com.sap.mobile.meps.core.AppContext;

public class HRApprovalsActivityBase<T> extends ActivityBase<T> {
	private static final String TAG = "HRApprovalsActivityBase";

	protected boolean refreshOnPostResume = false;

	/**
	 * Does nothing here; a subclass must override it for the post-resume refresh to have any
	 * effect.
	 */
	protected void refresh(boolean loadFromServer) {

	}

	public void setRefreshOnPostResume(boolean refreshOnPostResume) {
		this.refreshOnPostResume = refreshOnPostResume;
		AppContext
				.getLogger()
				.i(TAG,
						"refreshOnPostResume set to " + Boolean.toString(this.refreshOnPostResume));
	}

	@Override
	protected void onPostResumeOnAppConsistent() {
		super.onPostResumeOnAppConsistent();

		if (refreshOnPostResume) {
			refresh(true);
			setRefreshOnPostResume(false);
		}
	}

}
