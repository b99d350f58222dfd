/*
 * Dialog id constants for this app's screens, added to those inherited from Constants.
 */
package com.sap.mobile.hcm.hrapprovals;

import com.sap.mobile.meps.core.Constants;

public class HRApprovalsConstants extends Constants {
	public static final int DIALOG_ID_LEAVE_REQUEST_DETAILS_CONVERSATION_DIALOG = 1003;
	public static final int DIALOG_ID_TEAM_CALENDAR_SETTINGS_DIALOG = 1001;
	public static final int DIALOG_ID_TEAM_CALENDAR_SHOW_TEAM_MEMBERS_DIALOG = 1002;
}
