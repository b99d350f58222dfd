/*
 * Builds the home screen: a three-row list (leave requests, time entries, team calendar) and a
 * footer showing when data was last loaded. refresh sends an EntityManager query for the item
 * counts, optionally preceded by the service document and metadata. entityQuerySuccess stores the
 * counts in the Workspace, and updateItemCountsFromWorkspace copies them into the first two rows,
 * disabling a row whose count is zero. The isRefreshing flag blocks a new refresh until the last
 * callback of the running query arrives, which also closes the waiting dialog and the performance
 * interval. The row-position constants must match the order in which setupScreen adds rows.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.mobile.hcm.hrapprovals.entities.ItemCounts;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.PreferencesBase;
import com.sap.mobile.meps.core.adapters.ListItem;
import com.sap.mobile.meps.core.adapters.ListItemAdapter;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.DateAndTime;
import com.sap.mobile.meps.core.util.FilterBuilder;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Date;

public class MainActivity extends HRApprovalsActivityBase<Void> implements IEntityQueryHandler, AdapterView.OnItemClickListener {

	/**
	 * Created in setupScreen; updateFooter dereferences it, so setupScreen must run before the
	 * first updateFooter call.
	 */
	private TextView footer_label=null;
	/**
	 * Stays null until a query chain completes, and the footer then shows the "never" string.
	 */
	private Date lastUpdate=null;

	// list-item numbers:
	private static final int LEAVE_REQUEST_LIST_ITEM=0;
	/**
	 * These are adapter positions, so they must follow the order of adapter.add in setupScreen;
	 * updateItemCountsFromWorkspace and onItemClick both index rows by them.
	 */
	private static final int TIME_ENTRIES_LIST_ITEM=1;
	private static final int TEAM_CALENDAR_LIST_ITEM=2;
	
	// list adapter
	private ListItemAdapter adapter;
	
	/**
	 * The same names must be passed to start in refresh and to stop in entityQuerySuccess, or the
	 * measured step and interval are never closed.
	 */
	private static final String HOME_SCREEN_LOADING_INTERACTION_STEP = "Home Screen Loading";
	private static final String END_TO_END_INTERVAL_NAME = "EndToEndInterval";

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		// setContentView = inflate & addView to parent!!
		setContentView(R.layout.main_screen);
		
		// setupScreen looks up main_list, so it must come after setContentView.
		setupScreen();
		
		setTitle(R.string.app_name);
		setTitleIcon(R.drawable.launcher_ab);
		hideActionBarLeftArrow();
		setFooterVisible(true);
        
        // The offline cache and the in-memory entity cache are both reset before the first
        // refresh, so that the refresh fetches data again rather than reusing cached entries.
        if (((PreferencesBase)AppContext.getPreferences()).hasLanguageChanged()) { // clear offline data on language change
        	CacheHandler.clear();
        	// Also, re-init the entity manager, which in turn clears the in-memory cache!
    		EntityManager.getInstance().reInit();
        }

		// refreshAll is true, so the service document and metadata are loaded ahead of the item
		// counts.
		refresh(false, true);
	}

	/*******************************************************************
	 * Overrides
	 *******************************************************************/
	@Override
	protected void onResumeOnAppConsistent() {
		super.onResumeOnAppConsistent();
		// The rows are re-read from the Workspace on every resume, so counts stored while this
		// screen was hidden show up without a new query.
		updateItemCountsFromWorkspace();
	}
	
	@Override
	protected void refresh(boolean fromServer) {
		// The single-argument base variant is never used here: refresh(boolean, boolean) is the
		// entry point, and any call through this signature throws.
		throw new RuntimeException("this method should not be called");
	}
	
	private void refresh(boolean fromServer, boolean refreshAll) {
		// isRefreshing is set below and cleared only when entityQuerySuccess sees isLast, so a
		// refresh requested meanwhile is dropped rather than queued.
		if (!isRefreshing) {
			// End-to-end interaction:
			AppContext.getPerformanceAgent().startInteractionStep(HOME_SCREEN_LOADING_INTERACTION_STEP);
			AppContext.getPerformanceAgent().startInterval(END_TO_END_INTERVAL_NAME, IntervalsType.EndToEnd);
			
			showWaitingDialog(R.string.progress_dlg_loading);
			isRefreshing = true;
			updateFooter();
			
			// The two option sets differ only in their third argument; the second one is applied
			// to the service document and metadata and never to the item counts.
			EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
			EntityQueryOptions persistOptions = new EntityQueryOptions(fromServer, true, true);
			
			// Item counts for the selected calendar period (month or week):
			FilterBuilder filter = new FilterBuilder();
			// The filter value is "M" when the preferences select month view and "W" otherwise, so
			// the counts cover the period currently shown.
			filter.addFilterParameterEQ("CalendarPeriod", ((HRApprovalsPreferences)AppContext.getPreferences()).isViewByMonth() ? "M" : "W");
			
			EntityQuery query;
			if (refreshAll) {
				// The three descriptors are chained in order: service document, metadata, then
				// item counts. The callback runs once per entity, and isLast marks the final one.
				query = new EntityQuery(EntityDescriptor.ServiceDoc, persistOptions)
					.addNext(EntityDescriptor.Metadata, persistOptions)
					.addNext(EntityDescriptor.createForCollection("ItemCountCollection", filter.toString(), ItemCounts.class), normalOptions);
			} else {
				query = new EntityQuery(EntityDescriptor.createForCollection("ItemCountCollection", filter.toString(), ItemCounts.class), normalOptions);
			}
			EntityManager.getInstance().query(query, this);
		}
	}
	
	private void updateFooter() {
		String updateStr;
		if (lastUpdate==null) {
			updateStr=getResources().getString(R.string.never);
		} else {
			updateStr=Converter.toStringAsDate(lastUpdate, CustomDateFormatter.getDefaultTimeFormatter(), true);
		}
		String footerText=getResources().getString(R.string.main_footer_label, updateStr);
		footer_label.setText(footerText);
	}

	private void setupScreen() {
		ListView listView=(ListView)findViewById(R.id.main_list);
		listView.setItemsCanFocus(true);
		adapter=new ListItemAdapter(this);
		ListItem leaveRequestItem=new ListItem(this, R.string.main_leave_request_list_item, "");
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.leave_request_32);
		if(bitmap!=null) {
			leaveRequestItem.setLeftIcon(bitmap);
		}
		adapter.add(leaveRequestItem);
		
		ListItem timeEntriesItem=new ListItem(this, R.string.main_time_entries_list_item, "");
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.time_sheet_32);
		if(bitmap!=null) {
			timeEntriesItem.setLeftIcon(bitmap);
		}
		adapter.add(timeEntriesItem);
		
		// Unlike the first two rows, this row is built with the default constructor and a top
		// label only; updateItemCountsFromWorkspace never gives it a count or disables it.
		ListItem teamCalendarItem=new ListItem();
		teamCalendarItem.setTopLabelText(getResources().getString(R.string.main_team_calendar_list_item));
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.team_calendar_32);
		if(bitmap!=null) {
			teamCalendarItem.setLeftIcon(bitmap);
		}
		adapter.add(teamCalendarItem);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		footer_label=new TextView(this);
		addViewToFooter(footer_label);
		updateFooter();
	}
	
	private void updateItemCountsFromWorkspace() {
		int count=((Workspace)AppContext.getWorkspace()).getLeaveRequestCount(); // Leave Request count:
		// The toast appears on every resume, as long as the app is offline and the stored
		// leave-request count is zero.
		if(AppContext.offlineMode && count==0) { // offline app without leave requests
			Toast.makeText(this,getString(R.string.main_reset_offline_app), Toast.LENGTH_LONG).show();
		}
		((ListItem)adapter.getItem(LEAVE_REQUEST_LIST_ITEM)).setEnabled(count!=0);
		// A null label clears the count text. For example, a count of 5 is formatted into
		// main_list_item_count, while 0 leaves the row blank and disabled.
		String countStr=count==0 ? null : getResources().getString(R.string.main_list_item_count, count);
		((ListItem)adapter.getItem(LEAVE_REQUEST_LIST_ITEM)).setMiddleLabelText(countStr);
		count=((Workspace)AppContext.getWorkspace()).getTimeSheetCount(); // Time Sheet count:
		countStr=count==0 ? null : getResources().getString(R.string.main_list_item_count, count);
		((ListItem)adapter.getItem(TIME_ENTRIES_LIST_ITEM)).setMiddleLabelText(countStr);
		((ListItem)adapter.getItem(TIME_ENTRIES_LIST_ITEM)).setEnabled(count!=0);
		
		// Without this the ListView would keep drawing the old labels and enabled states.
		adapter.notifyDataSetChanged();
	}
	
	private void saveItemCountsToWorkspace(DataCollection coll) {
		// An empty collection gives a null first item, so both counts are stored as 0 and both
		// rows end up disabled.
		ItemCounts item = (ItemCounts) coll.getFirstItem();
		int count=(item==null) ? 0 : item.getLeaveApprovalCount();
		((Workspace)AppContext.getWorkspace()).setLeaveRequestCount(count); // Leave Request count:
		count=(item==null) ? 0 : item.getTimeSheetCount();
		((Workspace)AppContext.getWorkspace()).setTimeSheetCount(count); // Time Sheet count:
		updateItemCountsFromWorkspace();
	}
	
	/*******************************************************************
	 * Query callback
	 *******************************************************************/
	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache) {
		// Only the item-count collection is stored; the service document and metadata results just
		// move the chain toward isLast.
		if (id.getEntityType()==EntityDescriptor.EntityType.Collection && id.getCollectionId()=="ItemCountCollection") {
			saveItemCountsToWorkspace((DataCollection)entity);
		}
		if (isLast) {
			dismissWaitingDialog();
			// The timestamp is taken when the whole chain finishes, not when the counts arrive.
			lastUpdate=DateAndTime.newDate();
			isRefreshing=false;
			updateFooter();

			// The Home Screen was loaded successfully:
			AppContext.getPerformanceAgent().stopInterval(END_TO_END_INTERVAL_NAME);
			AppContext.getPerformanceAgent().stopInteractionStep();
		}
		// true is returned for every entity, including those that are not item counts.
		return true;
	}
	
	/*******************************************************************
	 * List callbacks
	 *******************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position outside the three constants falls through and does nothing.
		switch (position) {
		case LEAVE_REQUEST_LIST_ITEM:
			startActivity(LeaveRequestListActivity.class, false);
			break;
		case TIME_ENTRIES_LIST_ITEM:
			startActivity(TimeSheetEmployeeListActivity.class, false);
			break;
		case TEAM_CALENDAR_LIST_ITEM:
			startActivity(TeamCalendarActivity.class, false);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi=new MenuInflater(this);
		mi.inflate(R.menu.main_options_menu,menu);
		MAFUIFactory.getInstance().customizeOptionMenu(this,getResources()); // apply theme to the options menu
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case R.id.main_refresh_all_item:
			// The cache is reloaded first; the refresh then fetches only the item counts, because
			// refreshAll is false.
			CacheHandler.loadCache(); // reload clean cache if refresh was asked
			refresh(false, false);
			break;
		case R.id.main_show_preferences:
			Intent preferencesActivity=new Intent(this, HRApprovalsPreferencesActivity.class);
			// Request code 8 is matched again in onActivityResult.
			startActivityForResult(preferencesActivity, 8);
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// preferences screen returned with changed settings
		if (requestCode==8 && resultCode==HRApprovalsPreferencesActivity.REFRESH_NEEDED) {
			// A full refresh is run because a changed preference, such as month versus week view,
			// changes the count filter.
			refresh(false, true);
		}
	}
}
