// Stand-in for the framework's constants class, which apps extend with their own.
package com.sap.mobile.meps.core;

public class Constants {
}
