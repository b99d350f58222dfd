/*
 * Shows the detail fields of one time sheet entry, named by the id parameter of the screen. The
 * daily-view row is read from the cache first, since its employee name sets the title and its key
 * builds the detail query. A chained query then fetches the entry detail and the list of field ids
 * to show, and the callback keeps each result in a field. After the last result, updateList walks
 * the entity metadata and lists only properties that are marked visible, appear in the field
 * selection and have a non-empty value, sorted by their display order.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.os.Bundle;
import android.widget.ListView;

import com.sap.mobile.hcm.hrapprovals.adapters.TimeSheetDetailsAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetDailyView;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEntryDetail;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetFieldSelection;
import com.sap.mobile.lib.sdmparser.ISDMODataEntityType;
import com.sap.mobile.lib.sdmparser.ISDMODataProperty;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.EntityDescriptor;
import com.sap.mobile.meps.core.data.EntityManager;
import com.sap.mobile.meps.core.data.EntityQuery;
import com.sap.mobile.meps.core.data.EntityQueryOptions;
import com.sap.mobile.meps.core.data.IEntityQueryHandler;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.EntityBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeSheetDetailActivity extends HRApprovalsActivityBase<String> implements IEntityQueryHandler{
	
	private TimeSheetEntryDetail detailsEntry;
	
	private TimeSheetDailyView item;
	
	private List<String> fieldIDList;
	
	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		// Must come before setupScreen and query, which both read item.
		item = getItem();
		setupScreen();
		query();
	}
	
	private void updateList(){
		ListView mainList = (ListView)  findViewById(R.id.time_sheet_detail_list);
		mainList.setFocusable(false);
		// The adapter gets the entry's calendar day along with the rows added below.
		TimeSheetDetailsAdapter adapter = new TimeSheetDetailsAdapter(item.getCalendarDay(),this);
		mainList.setAdapter(adapter);
		ISDMODataEntityType type = CacheHandler.getMetadata().getEntityType("TimeSheetEntryDetail");
		List<ISDMODataProperty> properties = type.getProperties();
		
		Iterator<ISDMODataProperty> iter = properties.iterator();
		while (iter.hasNext()){
			ISDMODataProperty prop = iter.next();
			// A property is shown only when its metadata attribute reads "true", in any letter
			// case.
			boolean isVisible = prop
					.getAttribute("gp:visible-in-detail")
					.equalsIgnoreCase("true");

			if (isVisible) {
				String label = prop.getLabel();
				String name = prop.getName();
				String propertyType = prop.getType();
				// The field selection acts as a second filter: a property marked visible is still
				// left out unless its name is in this list.
				if (fieldIDList.contains(name)){
					String propertyStr = detailsEntry.getPorpAsDescribedInType(name,
							propertyType,
							"");
					// Properties whose value comes back null or empty get no row.
					if (propertyStr != null && !propertyStr.equals("")) {
						int displayOrder = prop.getListDisplayOrder();
						AppContext.getLogger().d("displayOrder", Integer.toString(displayOrder) + " for " + label);
						// The display order is stored with each row so the sort below can arrange
						// them.
						adapter.add(label, propertyStr, displayOrder);
					}
				}
			}
		}

		// Rows are added in metadata order and only sorted once all are in.
		adapter.sort();
		mainList.setAdapter(adapter);
	}
	
	private TimeSheetDailyView getItem() {

		String itemId = getParameter();

		// Read only from the cache, at once; there is no waiting for a callback here.
		EntityQueryOptions options = new EntityQueryOptions(false, false, false);

		EntityQuery query = new EntityQuery(EntityDescriptor.createForCollectionItem(
				"TimeSheetDailyViewCollection", itemId, TimeSheetDailyView.class),
				options);

		return (TimeSheetDailyView) EntityManager.getInstance().queryFirstFromCache(query);
	}
	
	private void query(){
		String encodedId = item.getCollectionItemId();
		// The detail entry is addressed by the daily view's key, re-labelled as TimeEntryId
		String hackQueryString = encodedId.replace("TimeSheetDailyViewCollection(", 
				"TimeSheetEntryDetailCollection(TimeEntryId=");
		EntityQueryOptions normalOptions = new EntityQueryOptions(false, true, false);
		EntityQueryOptions persistOptions = new EntityQueryOptions(false, true, true);

		// The field selection collection is chained after the detail item and uses the options
		// with the third flag set.
		EntityQuery detailQuery = new EntityQuery(EntityDescriptor.createForCollectionItem(
				"TimeSheetEntryDetailCollection", hackQueryString, TimeSheetEntryDetail.class), normalOptions)
				.addNext(EntityDescriptor.createForCollection("TimeSheetFieldSelectionCollection", "", TimeSheetFieldSelection.class), persistOptions);

		EntityManager.getInstance().query(detailQuery, this);
		AppContext.getLogger().p(TimeSheetDetailActivity.class.getSimpleName(),"[PERFORMANCE] START: Refresh data " + System.currentTimeMillis());
		showWaitingDialog(R.string.progress_dlg_loading);
	}
	
	private void setupScreen() {
		setContentView(R.layout.time_sheet_detail_screen);

		setTitleIcon(R.drawable.launcher_ab);
		setTitle(item.getEmployeeName());
	}

	@Override
	public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity,
			boolean isLast, boolean isFromCache) {
		
		// The detail item and the field selection arrive as separate results; each is kept in its
		// own field until the last one.
		if (id.getEntityType() == EntityDescriptor.EntityType.CollectionItem
				&& id.getCollectionId().equals("TimeSheetEntryDetailCollection")) {
			AppContext.getLogger().p(TimeSheetDetailActivity.class.getSimpleName(),"[PERFORMANCE] END: TimeSheet detail data retrieved " + System.currentTimeMillis());
			detailsEntry = (TimeSheetEntryDetail) entity;
		}
		
		if (id.getEntityType() == EntityDescriptor.EntityType.Collection
				&& id.getCollectionId().equals("TimeSheetFieldSelectionCollection")) {
			AppContext.getLogger().p(TimeSheetDetailActivity.class.getSimpleName(),"[PERFORMANCE] END: Field selection data retrieved " + System.currentTimeMillis());
			DataCollection collection = (DataCollection) entity;
			List<TimeSheetFieldSelection> list = collection.getItems();
			fieldIDList = createFieldIDList(list);
		}
		
		// updateList needs both detailsEntry and fieldIDList, so the list is built only after the
		// last result of the chain.
		if (isLast) {
			updateList();
			dismissWaitingDialog();
		}
		// Returns true for every result except the last.
		return !isLast;
	}
	
	/**
	 * Keeps the field ids in the order of the collection, duplicates included; an empty collection
	 * gives an empty list, so no property is shown.
	 */
	private List<String> createFieldIDList(List<TimeSheetFieldSelection> items) {
		String itemId;
		List<String> itemsIdList = new ArrayList<String>();
		TimeSheetFieldSelection model;
		for (int i = 0; i < items.size(); i++) {
			model = items.get(i);
			itemId = model.getFieldID();
			itemsIdList.add(itemId);
		}
		return itemsIdList;
	}

}
