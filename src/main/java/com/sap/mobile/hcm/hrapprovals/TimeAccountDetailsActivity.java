/*
 * Shows the fields of a single time account as a list of label and value rows. On creation the
 * activity checks whether the service document offers FieldSelectionCollection. refresh then
 * queries the time account item, identified by the screen parameter, and chains a query for that
 * collection when it exists. Each query result arrives in entityQuerySuccess, which stores it;
 * once the last result is in, the code builds the rows from the TimeAccount metadata. Rows are
 * filtered either by the server's field selections or by a fixed list of field names, sorted by
 * display order and handed to an adapter.
 */
package com.sap.mobile.hcm.hrapprovals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.maf.uicontrols.MAFColorPalette;
import com.sap.maf.uicontrols.adapter.MAFArrayAdapter;
import com.sap.mobile.hcm.hrapprovals.entities.TimeAccount;
import com.sap.mobile.hcm.hrapprovals.entities.TimeAccountFieldSelection;
import com.sap.mobile.lib.sdmparser.ISDMODataCollection;
import com.sap.mobile.lib.sdmparser.ISDMODataEntityType;
import com.sap.mobile.lib.sdmparser.ISDMODataProperty;
import com.sap.mobile.lib.sdmparser.ISDMODataServiceDocument;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TimeAccountDetailsActivity extends HRApprovalsActivityBase<String> implements IEntityQueryHandler {

    private static final String TAG = TimeAccountDetailsActivity.class.getName();

    /**
     * Fallback whitelist of property names, used only when the service offers no
     * FieldSelectionCollection.
     */
    private List<String> hardcodedDisplayFields = Arrays.asList("TimeAccountTypeName", "DeductionStartDate",
            "DeductionEndDate", "StartDate", "EndDate", "TimeUnitName", "BalanceEntitlementQuantity",
            "BalanceUsedQuantity", "BalanceRequestedQuantity", "BalanceApprovedQuantity",
            "BalancePlannedQuantity", "BalanceAvailableQuantity");

    private TimeAccount timeAccount;
    private List<DisplayableTimeAccountField> displayableFields;
    private List<TimeAccountFieldSelection> fieldSelections;
    /**
     * Set once in onCreateOnAppConsistent and read by both refresh and isDisplayableByProperty, so
     * both use the same filtering mode.
     */
    private boolean isTimeAccountFiledSelectionAvailable;

    /**
     * Rows are produced in metadata property order and then sorted. Collections.sort is stable, so
     * fields with the same display order keep their metadata order. Requires timeAccount to be
     * set, and fieldSelections too when selection is available.
     */
    private void createDisplayables() {
        this.displayableFields = new ArrayList<DisplayableTimeAccountField>();
        ISDMODataEntityType entityType = CacheHandler.getMetadata().getEntityType("TimeAccount");
        List<ISDMODataProperty> properties = entityType.getProperties();
        String timeUnitName = timeAccount.getTimeUnitName();
        for (ISDMODataProperty property : properties) {
            if (isDisplayableByProperty(property)) {
                String value = timeAccount.getPorpAsDescribedInType(property.getName(), property.getType(), "");
                // Decimal amounts get the account's unit name appended; for example, a value of
                // "12.5" with unit "Days" becomes "12.5 Days".
                if ("Edm.Decimal".equals(property.getType()))
                    value += " " + timeUnitName;
                DisplayableTimeAccountField displayable = new DisplayableTimeAccountField(property.getName(),
                        property.getLabel(), value, property.getAttribute("gp:display-order"));
                this.displayableFields.add(displayable);
            }
        }
        Collections.sort(this.displayableFields);
        AppContext.getLogger().d(TAG, this.displayableFields.toString());
    }

    private boolean isDisplayableByProperty(ISDMODataProperty property) {
        String name = property.getName();
        // With server field selection the whitelist is ignored entirely, so a field is shown only
        // if some selection entry names it.
        if (this.isTimeAccountFiledSelectionAvailable) {
            for (TimeAccountFieldSelection tafs : this.fieldSelections) {
                if (name.equals(tafs.getFieldName()))
                    return true;
            }
            return false;
        } else {
            if (this.hardcodedDisplayFields.contains(name))
                return true;
            return false;
        }
    }
    
    private void setupScreen() {
        // With no rows this does nothing, so the list and the empty-state text keep whatever
        // visibility the layout gives them.
        if (this.displayableFields.size() > 0) {
            ListView lv = (ListView) this.findViewById(R.id.time_account_details_list_view);
            ((TextView) this.findViewById(R.id.time_account_details_no_items)).setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            lv.setDivider(new ColorDrawable(MAFColorPalette.getInstance().getBackground_Color()));
            TimeAccountFieldsAdapter adapter = new TimeAccountFieldsAdapter(this,
                    R.layout.time_account_details_list_item, R.id.time_account_details_time_account_label,
                    this.displayableFields);
            lv.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
        // The availability check runs before refresh, because refresh decides whether to chain the
        // field-selection query from it.
        super.onCreateOnAppConsistent(savedInstanceState);
        this.isTimeAccountFiledSelectionAvailable = isTimeAccountFieldSelectionAvailable();
        this.setContentView(R.layout.time_account_details_screen);
        this.setTitleIcon(R.drawable.launcher_ab);
        this.setTitle(R.string.time_account_details_title);
        refresh(false);
    }

    @Override
    protected void refresh(boolean fromServer) {
        // A second call is ignored while a load is in flight, but isRefreshing is set only on the
        // field-selection path.
        if (!this.isRefreshing) {
            // The last EntityQueryOptions flag is false here and true for the field-selection
            // query below.
            EntityQueryOptions normalOptions = new EntityQueryOptions(fromServer, true, false);
            String id = getParameter();
            EntityQuery queries = new EntityQuery(EntityDescriptor.createForCollectionItem("TimeAccountCollection",
                    id, TimeAccount.class), normalOptions);
            // The waiting dialog is shown only here and is dismissed in entityQuerySuccess when
            // isLast arrives.
            if (isTimeAccountFiledSelectionAvailable) {
                this.isRefreshing = true;
                this.showWaitingDialog(R.string.progress_dlg_loading);
                EntityQueryOptions persistOptions = new EntityQueryOptions(fromServer, true, true);
                queries.addNext(EntityDescriptor.createForCollection("FieldSelectionCollection", null,
                        TimeAccountFieldSelection.class), persistOptions);
            }
            EntityManager.getInstance().query(queries, this);
        }
    }

    @Override
    public boolean entityQuerySuccess(EntityDescriptor id, EntityBase entity, boolean isLast, boolean isFromCache) {
        // Results are routed by descriptor type and collection id: the collection result supplies
        // the field selections and the single item supplies the time account.
        if (id.getEntityType() == EntityDescriptor.EntityType.Collection) {
            if ("FieldSelectionCollection".equals(id.getCollectionId()))
                this.fieldSelections = ((DataCollection) entity).getItems();
        } else if (id.getEntityType() == EntityDescriptor.EntityType.CollectionItem) {
            if ("TimeAccountCollection".equals(id.getCollectionId())) {
                this.timeAccount = (TimeAccount) entity;
            }
        }
        // The rows are built only on the last result, so both queries have completed by the time
        // createDisplayables reads their fields.
        if (isLast) {
            this.isRefreshing = false;
            createDisplayables();
            setupScreen();
            this.dismissWaitingDialog();
        }
        return true;
    }

    /**
     * Availability is decided by an exact href match against every collection in the cached
     * service document.
     */
    private boolean isTimeAccountFieldSelectionAvailable() {
        ISDMODataServiceDocument serviceDocument = CacheHandler.getServiceDocument();
        List<ISDMODataCollection> allCollections = serviceDocument.getAllCollections();
        boolean available = false;
        for (ISDMODataCollection collection : allCollections) {
            if ("FieldSelectionCollection".equals(collection.getHref())) {
                available = true;
                break;
            }
        }
        return available;
    }

    /**
     * Caches the two TextViews of a row in the view's tag, so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public TextView label;
        public TextView value;
    }

    public static class DisplayableTimeAccountField implements Comparable<DisplayableTimeAccountField> {

        private String propertyName;
        private String label;
        private String value;
        private int orderNumber;

        @Override
        public String toString() {
            return String.format("Displayable: %s, %s, %s, %d", propertyName, label, value, orderNumber);
        }

        /**
         * A missing display-order attribute sorts as 0. A non-numeric one makes Integer.valueOf
         * throw NumberFormatException.
         */
        public DisplayableTimeAccountField(String propertyName, String label, String value, String orderNumber) {
            super();
            this.propertyName = propertyName;
            this.label = label;
            this.value = value;
            if (orderNumber == null)
                this.orderNumber = 0;
            else
                this.orderNumber = Integer.valueOf(orderNumber);
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int compareTo(DisplayableTimeAccountField another) {
            // Ascending by order number: for orders 3 and 7 this returns -4, so order 3 sorts
            // first.
            return this.getOrderNumber() - another.getOrderNumber();
        }
    }

    public static class TimeAccountFieldsAdapter extends MAFArrayAdapter<DisplayableTimeAccountField> {

        public TimeAccountFieldsAdapter(Context context, int resource, int textViewResourceId, List<DisplayableTimeAccountField> listItems) {
            super(context, resource, textViewResourceId, listItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter supplies the row view, either inflated or recycled from
            // convertView. The holder is created only the first time a given view is seen.
            View view = super.getView(position, convertView, parent);
            ViewHolder h = (ViewHolder) view.getTag();
            // The background colour is applied on every call, including for recycled rows.
            view.setBackgroundColor(MAFColorPalette.getInstance().getBackground_Color());
            if (h == null) {
                h = new ViewHolder();
                h.label = (TextView) view.findViewById(R.id.time_account_details_time_account_label);
                h.value = (TextView) view.findViewById(R.id.time_account_details_time_account_value);
                view.setTag(h);
            }
            DisplayableTimeAccountField timeAccountField = getItem(position);
            h.label.setText(timeAccountField.getLabel());
            h.value.setText(timeAccountField.getValue());
            return view;
        }

    }

}
