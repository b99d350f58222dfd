/*
 * Sends an approve or reject decision for one leave request, employee time sheet, daily record or
 * calendar parameter set. The constructor picks a function import from cached metadata by the
 * item's type and may switch the HTTP method to match it. getRequestUrl then joins the import's
 * name with a query string built from the item's fields and the Action's decision, reject code and
 * comment. parseResponse accepts only a 2xx reply whose body has no '<error' text.
 */
package com.sap.mobile.hcm.hrapprovals.requests;

import com.sap.mobile.hcm.hrapprovals.entities.Action;
import com.sap.mobile.hcm.hrapprovals.entities.LeaveRequest;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendarCollectiveParameter;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetDailyView;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetEmployee;
import com.sap.mobile.lib.sdmparser.ISDMODataFunctionImport;
import com.sap.mobile.lib.sdmparser.ISDMODataParameter;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.data.CacheHandler;
import com.sap.mobile.meps.core.data.CustomRequestBase;
import com.sap.mobile.meps.core.util.FilterBuilder;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public class ActionRequest extends CustomRequestBase{
	private Object item = null;
	private Action action = null;
	/**
	 * Stays null when the item matches none of the four types or the metadata has no matching
	 * import.
	 */
	private ISDMODataFunctionImport functionImport = null;

	public ActionRequest(Object item, Action action){
		// request method codes: 1 = GET, 2 = POST, 3 = PUT
		super(2);
		// The request has no body because every value travels in the URL query, so the length is
		// declared as zero.
		headers.put("Content-Length", "0");
		this.item = item;
		this.action = action; 
		// The type checks run in order and the first match wins.
		if(item instanceof LeaveRequest){
			functionImport = findFunctionImportByCollectionId("APPROVALS.LeaveRequest");
		} else if (item instanceof TimeSheetEmployee){
			functionImport = findFunctionImportByCollectionId("APPROVALS.TimeSheetEmployeeListView");
		} else if (item instanceof TimeSheetDailyView){
			functionImport = findFunctionImportByCollectionId("APPROVALS.TimeSheetDailyView");
		}  else if (item instanceof TimeSheetCalendarCollectiveParameter){
			functionImport = findFunctionImportByCollectionId("APPROVALS.TimeSheetCalendarView");
		} 
		// Only PUT and GET change the method; any other value, including POST, keeps the POST set
		// above.
		if (functionImport != null){
			if("PUT".equals(functionImport.getHTTPMethod())){
				setRequestMethod(3);
			} else if("GET".equals(functionImport.getHTTPMethod())){
				setRequestMethod(1);
			}
		}
	}
	
	public Action getAction(){
		return action; 
	}
	
	public Object getItem(){
		return item;
	}

	/**
	 * Scans the cached function imports in their listed order and returns the first whose
	 * action-for value equals the argument ignoring case, or null when none does.
	 */
	private ISDMODataFunctionImport findFunctionImportByCollectionId(String actionFor){
		List<ISDMODataFunctionImport> functionImports = CacheHandler.getMetadata().getFunctionImports();
		
		for (ISDMODataFunctionImport functionImport : functionImports){
			if (actionFor.equalsIgnoreCase(functionImport.getActionFor())){
				return functionImport;
			}
		}
		return null;
	}

	@Override
	protected String getRequestUrl(String serverUrl, String filter) {
		// Appends the encoded parameter query to the URL that insertIntoUrl forms from the server
		// address and the import name.
		String relativeUrl = insertIntoUrl(serverUrl, functionImport.getName());
		String parameterPostfix = createEncodedURLPostfix(functionImport.getParameters());
		return relativeUrl + parameterPostfix;
	}

	@Override
	protected Object parseResponse(HttpResponse response) throws Exception {
		if(response == null){
			AppContext.getLogger().e("ActionRequest", "http response null");
			throw new IllegalArgumentException("response null");
		}
		
		StatusLine statusLine = response.getStatusLine();
		int status = statusLine.getStatusCode();
		// Any status outside 200–299, such as 404 or 500, is logged and thrown as
		// IllegalArgumentException with the code in its message.
		if (status < 200 || status >= 300) { 
			AppContext.getLogger().e("ActionRequest", "status code ="+ Integer.toString(status));
			throw new IllegalArgumentException("status code ="+ Integer.toString(status));
		}
			
		HttpEntity entity = response.getEntity();
		
		// The body is decoded as UTF-8 and scanned for '<error', so a failure reported inside a
		// 2xx reply is also rejected.
		byte[] data= EntityUtils.toByteArray(entity);
		String responseBody = new String(data, "UTF-8");
		
		//check if response is 'error'
		if(responseBody == null || responseBody.contains("<error")){
			throw new IllegalArgumentException("response body contains '<error'");
		}
		// Success yields a constant string, and callers get no content from the body.
		return "dummy";
		
	}
	
	/**
	 * Builds 'name=value' pairs after a '?', joined by '&' in the import's parameter order, and an
	 * empty list gives just '?'. Every parameter name is written, so a name that no branch
	 * recognises gets an empty value. For a TimeSheetDailyView with parameters EmployeeNumber,
	 * Counter and Decision, the string is
	 * ?EmployeeNumber=<number>&Counter=<counter>&Decision=<action> before urlEncode runs on the
	 * whole.
	 */
	private String createEncodedURLPostfix (List<ISDMODataParameter> params) {
		StringBuffer postfix = new StringBuffer();
		boolean first = true;
		postfix.append('?');
		for (ISDMODataParameter param : params) {
			// The '&' goes before every pair except the first.
			if (!first) {
				postfix.append("&");
			}
			first = false;
			postfix.append(param.getName());
			postfix.append("=");
			
			//which object do we deal with?
			if(item instanceof LeaveRequest){
				if("RequestId".equals(param.getName())){
					postfix.append(((LeaveRequest)item).getRequestId());
				} else if("Version".equals(param.getName())) {
					postfix.append(((LeaveRequest)item).getVersionNumber());
				}
			} else if(item instanceof TimeSheetEmployee){
				if("EmployeeNumber".equals(param.getName())){
					postfix.append(((TimeSheetEmployee)item).getEmployeeNumber());
				} else if ("StartDate".equals(param.getName())) {
					// Dates go through FilterBuilder.toFilterDate, while change times and number
					// fields are appended as stored text.
					String formattedDate = FilterBuilder.toFilterDate(((TimeSheetEmployee)item).getStartDate());
					postfix.append(formattedDate);
				} else if("EndDate".equals(param.getName())) {
					String formattedDate = FilterBuilder.toFilterDate(((TimeSheetEmployee)item).getEndDate());
					postfix.append(formattedDate);
				}else if("ChangeDate".equals(param.getName())) {
					String formattedDate = FilterBuilder.toFilterDate(((TimeSheetEmployee)item).getChangeDate());
					postfix.append(formattedDate);
				} else if ("ChangeTime".equals(param.getName())){
					postfix.append(((TimeSheetEmployee)item).getChangeTime());
				}
			
			} else if(item instanceof TimeSheetDailyView){
				if("EmployeeNumber".equals(param.getName())){
					postfix.append(((TimeSheetDailyView)item).getEmployeeNumber());
				}else if ("Counter".equals(param.getName())) {
					postfix.append(((TimeSheetDailyView)item).getCounter());
				} else if ("ChangeDate".equals(param.getName())) {
					String formattedDate = FilterBuilder.toFilterDate(((TimeSheetDailyView)item).getChangeDate());
					postfix.append(formattedDate);
				}  else if ("ChangeTime".equals(param.getName())){
					postfix.append(((TimeSheetDailyView)item).getChangeTime());
				}
			} else if(item instanceof TimeSheetCalendarCollectiveParameter){
				String paramName = param.getName();
				TimeSheetCalendarCollectiveParameter calendarItem = (TimeSheetCalendarCollectiveParameter)item;
				if("EmployeeNumber".equals(paramName)){
					postfix.append(calendarItem.getEmployeeNumber());
				} else if ("StartDate".equals(paramName)) {
					String formattedDate = FilterBuilder.toFilterDate(calendarItem.getStartDate());
					postfix.append(formattedDate);
				} else if("EndDate".equals(paramName)) {
					String formattedDate = FilterBuilder.toFilterDate(calendarItem.getEndDate());
					postfix.append(formattedDate);
				}else if("ChangeDate".equals(paramName)) {
					String formattedDate = FilterBuilder.toFilterDate(calendarItem.getChangeDate());
					postfix.append(formattedDate);
				} else if ("ChangeTime".equals(paramName)){
					postfix.append(calendarItem.getChangeTime());
				}
			} 				
			//now set the actions
			if("Decision".equals(param.getName())){
				postfix.append(action.getAction());
			} else if ("RejectCode".equals(param.getName())){
				postfix.append(action.getRejectionReason());
			} else if ("Comment".equals(param.getName())){
				// A null comment leaves the value empty, and a present one is URL-encoded here
				// before the whole postfix is passed to urlEncode.
				if(action.getComment() == null){
					postfix.append("");
				} else {
					postfix.append(URLEncoder.encode(action.getComment()));
				}
			}		
		}
		return urlEncode(postfix.toString());
	}
}
