// Stand-in for the framework's workspace: the in-memory state an app keeps for its screens
// (apps extend it with their own fields). It lives as long as the process.
package com.sap.mobile.meps.core;

public class WorkspaceBase {
}
