/*
 * Stand-in for the app's OData back-end: the entity model of the approvals service (namespace
 * APPROVALS) and its $metadata document (EDMX 1.0, OData v2 with the SAP and GP annotations the
 * app reads: sap:label, gp:display-order, gp:visible-in-detail, m:HttpMethod, sap:action-for).
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Schema {

	static final class Property {
		final String name, type, label;
		final boolean key, visibleInDetail;

		Property(String name, String type, String label, boolean key, boolean visibleInDetail) {
			this.name = name;
			this.type = type;
			this.label = label;
			this.key = key;
			this.visibleInDetail = visibleInDetail;
		}
	}

	static final class EntityType {
		final String name, set;
		final boolean ordered, detail;
		final List<Property> properties = new ArrayList<Property>();
		final List<Property> keys = new ArrayList<Property>();

		EntityType(String name, String set, boolean ordered, boolean detail) {
			this.name = name;
			this.set = set;
			this.ordered = ordered;
			this.detail = detail;
		}

		Property property(String name) {
			for (Property p : properties)
				if (p.name.equals(name))
					return p;
			return null;
		}
	}

	static final class FunctionImport {
		final String name, actionFor, set;
		final List<String[]> parameters = new ArrayList<String[]>(); // name, Edm type, "?" when nullable

		FunctionImport(String name, EntityType target) {
			this.name = name;
			this.actionFor = "APPROVALS." + target.name;
			this.set = target.set;
		}
	}

	private static final int ORDERED = 1, DETAIL = 2;

	/*
	 * Property specs: "<name>[*][!] <Edm type without 'Edm.'> <label>"; '*' marks a key, '!' a property
	 * that is not visible in detail. Ordered types carry gp:display-order = position; detail types carry
	 * gp:visible-in-detail on every property.
	 */
	static final List<EntityType> TYPES = Arrays.asList(
			type("ItemCount", "ItemCountCollection", 0,
					"CalendarPeriod* String Calendar Period",
					"LeaveApprovalCount Int32 Leave Requests to Approve",
					"TimeSheetCount Int32 Time Sheets to Approve"),
			type("LeaveRequest", "LeaveRequestCollection", 0,
					"RequestId* String Request ID",
					"Version Int32 Version",
					"RequesterNumber String Personnel Number",
					"RequesterName String Requested By",
					"LeaveType String Leave Type",
					"LeaveTypeDesc String Leave Type Name",
					"StartDate DateTime From",
					"EndDate DateTime To",
					"StartTime Time Start Time",
					"EndTime Time End Time",
					"AllDayFlag Boolean All Day",
					"AbsenceDays Decimal Duration",
					"AbsenceHours Decimal Hours",
					"Note String Note",
					"ChangeDate DateTime Last Changed",
					"ChangeTime Time Last Changed At"),
			type("LeaveTypeIcon", "LeaveTypeIconCollection", 0,
					"LeaveType* String Leave Type",
					"LeaveTypeDesc String Leave Type Name",
					"Icon1Size String Icon 1 Size",
					"Icon1Style String Icon 1 Style",
					"Icon1Binary Binary Icon 1",
					"Icon2Size String Icon 2 Size",
					"Icon2Style String Icon 2 Style",
					"Icon2Binary Binary Icon 2"),
			type("Action", "ActionCollection", 0,
					"EntitySetName* String Entity Set",
					"Action* String Action",
					"ActionText String Action Text",
					"ActionChar String Action Kind",
					"ShowAddInfo Boolean Asks for Additional Information"),
			type("TimeAccount", "TimeAccountCollection", ORDERED,
					"TimeAccountTypeName String Time Account",
					"DeductionStartDate DateTime Deductible From",
					"DeductionEndDate DateTime Deductible Until",
					"StartDate DateTime Valid From",
					"EndDate DateTime Valid To",
					"TimeUnitName String Unit",
					"BalanceEntitlementQuantity Decimal Entitlement",
					"BalanceUsedQuantity Decimal Used",
					"BalanceRequestedQuantity Decimal Requested",
					"BalanceApprovedQuantity Decimal Approved",
					"BalancePlannedQuantity Decimal Planned",
					"BalanceAvailableQuantity Decimal Available",
					"EmployeeNumber* String Personnel Number",
					"TimeAccountType* String Time Account Type",
					"SequenceID* String Sequence Number",
					"AbsenceType String Absence Type",
					"TimeUnitCode String Unit Code"),
			type("FieldSelection", "FieldSelectionCollection", 0,
					"ProcessCode* String Process",
					"ReferenceColl* String Collection",
					"FieldName* String Field",
					"RequiredInd Boolean Required",
					"ReadOnlyInd Boolean Read Only",
					"DefaultFieldValue String Default Value"),
			type("TeamCalendar", "TeamCalendarCollection", 0,
					"EmployeeNumber* String Personnel Number",
					"StartDate* DateTime From",
					"EndDate* DateTime To",
					"EmployeeFirstName String First Name",
					"EmployeeLastName String Last Name",
					"IsManager Boolean Manager",
					"IsOwnTeam Boolean Own Team",
					"AttendanceStatus String Attendance"),
			type("TimeSheetEmployeeListView", "TimeSheetEmployeeListViewCollection", 0,
					"EmployeeNumber* String Personnel Number",
					"CalendarPeriod* String Period Type",
					"StartDate* DateTime From",
					"EndDate DateTime To",
					"EmployeeName String Employee",
					"ActualPeriod String Period",
					"WarningFlag Boolean Over or Under Time",
					"ReleasedItem Boolean Released Entries",
					"ChangeDate DateTime Last Changed",
					"ChangeTime Time Last Changed At"),
			type("TimeSheetCalendarView", "TimeSheetCalendarViewCollection", 0,
					"EmployeeNumber* String Personnel Number",
					"StartDate* DateTime Day",
					"EndDate DateTime Day End",
					"EmployeeName String Employee",
					"DailyStatus Byte Daily Status",
					"DailyDifference Decimal Difference to Target Hours",
					"RejectedItem Boolean Rejected Entries",
					"AllItemsApproved Boolean All Entries Approved",
					"NonWorking Boolean Non-Working Day",
					"ReleasedItem Boolean Released Entries",
					"ChangeDate DateTime Last Changed",
					"ChangeTime Time Last Changed At"),
			type("TimeSheetDailyView", "TimeSheetDailyViewCollection", 0,
					"RecordCounter* String Record Counter",
					"EmployeeNumber String Personnel Number",
					"EmployeeName String Employee",
					"CalendarDay DateTime Date",
					"RecordedHours Decimal Hours",
					"TaskDescription String Task",
					"ProcessingStatus Byte Status Code",
					"ProcessingStatusDescription String Status",
					"RejectionDescription String Rejection Reason",
					"DailyStatus Byte Daily Status",
					"DailyDifference Decimal Difference to Target Hours",
					"ChangeDate DateTime Last Changed",
					"ChangeTime Time Last Changed At"),
			type("TimeSheetEntryDetail", "TimeSheetEntryDetailCollection", ORDERED | DETAIL,
					"TimeEntryId*! String Entry ID",
					"EmployeeNumber! String Personnel Number",
					"EmployeeName String Employee",
					"CalendarDay DateTime Date",
					"RecordedHours Decimal Hours",
					"TaskDescription String Task",
					"Project String Project",
					"Note String Note",
					"ProcessingStatusDescription String Status",
					"RejectionDescription String Rejection Reason",
					"ChangeDate DateTime Last Changed On",
					"ChangeTime Time Last Changed At"),
			type("TimeSheetRejectionReason", "TimeSheetRejectionReasonsCollection", 0,
					"ReasonCode* String Reason Code",
					"ReasonDesc String Reason"),
			type("TimeSheetFieldSelection", "TimeSheetFieldSelectionCollection", 0,
					"FieldID* String Field"));

	/* Parameters in the order the app's ActionRequest fills them; "?" marks a nullable one. */
	static final List<FunctionImport> FUNCTIONS = Arrays.asList(
			function("ApplyLeaveDecision", "LeaveRequestCollection",
					"RequestId String", "Version Int32", "Decision String", "Comment String?"),
			function("ApplyTimeSheetPeriodDecision", "TimeSheetEmployeeListViewCollection",
					"EmployeeNumber String", "StartDate DateTime", "EndDate DateTime", "ChangeDate DateTime?",
					"ChangeTime Time?", "Decision String", "RejectCode String?"),
			function("ApplyTimeSheetMonthDecision", "TimeSheetCalendarViewCollection",
					"EmployeeNumber String", "StartDate DateTime", "EndDate DateTime", "ChangeDate DateTime?",
					"ChangeTime Time?", "Decision String", "RejectCode String?"),
			function("ApplyTimeSheetEntryDecision", "TimeSheetDailyViewCollection",
					"EmployeeNumber String", "Counter String", "ChangeDate DateTime?", "ChangeTime Time?",
					"Decision String", "RejectCode String?"));

	private static EntityType type(String name, String set, int flags, String... specs) {
		EntityType t = new EntityType(name, set, (flags & ORDERED) != 0, (flags & DETAIL) != 0);
		for (String spec : specs) {
			String[] s = spec.split(" ", 3);
			String flagged = s[0].replaceAll("[*!]", "");
			Property p = new Property(flagged, "Edm." + s[1], s[2], s[0].contains("*"), !s[0].contains("!"));
			t.properties.add(p);
			if (p.key)
				t.keys.add(p);
		}
		return t;
	}

	private static FunctionImport function(String name, String set, String... parameters) {
		FunctionImport f = new FunctionImport(name, bySet(set));
		for (String parameter : parameters) {
			String[] s = parameter.split(" ");
			f.parameters.add(new String[] { s[0], "Edm." + s[1].replace("?", ""), s[1].endsWith("?") ? "?" : "" });
		}
		return f;
	}

	static EntityType bySet(String set) {
		for (EntityType t : TYPES)
			if (t.set.equals(set))
				return t;
		return null;
	}

	/** The EDMX document; the FieldSelectionCollection set is declared only when the service offers it. */
	static String metadata(boolean withFieldSelection) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
				+ " xmlns:sap=\"http://www.sap.com/Protocols/SAPData\" xmlns:gp=\"http://www.sap.com/Protocols/SAPData/GP\">\n"
				+ " <edmx:DataServices m:DataServiceVersion=\"2.0\">\n"
				+ "  <Schema Namespace=\"APPROVALS\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">\n");
		for (EntityType t : TYPES) {
			x.append("   <EntityType Name=\"").append(t.name).append("\">\n    <Key>");
			for (Property k : t.keys)
				x.append("<PropertyRef Name=\"").append(k.name).append("\"/>");
			x.append("</Key>\n");
			for (int i = 0; i < t.properties.size(); i++) {
				Property p = t.properties.get(i);
				x.append("    <Property Name=\"").append(p.name).append("\" Type=\"").append(p.type).append('"');
				x.append(p.key ? " Nullable=\"false\"" : "");
				x.append(p.type.equals("Edm.Decimal") ? " Precision=\"13\" Scale=\"2\"" : "");
				x.append(" sap:label=\"").append(escape(p.label)).append('"');
				if (t.ordered)
					x.append(" gp:display-order=\"").append(i + 1).append('"');
				if (t.detail)
					x.append(" gp:visible-in-detail=\"").append(p.visibleInDetail).append('"');
				x.append("/>\n");
			}
			x.append("   </EntityType>\n");
		}
		x.append("   <ComplexType Name=\"DecisionResult\">\n"
				+ "    <Property Name=\"Decision\" Type=\"Edm.String\" sap:label=\"Decision\"/>\n"
				+ "    <Property Name=\"ItemCount\" Type=\"Edm.Int32\" sap:label=\"Items Decided\"/>\n"
				+ "   </ComplexType>\n"
				+ "   <EntityContainer Name=\"APPROVALS_Entities\" m:IsDefaultEntityContainer=\"true\">\n");
		for (EntityType t : TYPES)
			if (withFieldSelection || !t.set.equals("FieldSelectionCollection"))
				x.append("    <EntitySet Name=\"").append(t.set).append("\" EntityType=\"APPROVALS.").append(t.name).append("\"/>\n");
		for (FunctionImport f : FUNCTIONS) {
			x.append("    <FunctionImport Name=\"").append(f.name).append("\" ReturnType=\"APPROVALS.DecisionResult\"")
					.append(" m:HttpMethod=\"POST\" sap:action-for=\"").append(f.actionFor).append("\">\n");
			for (String[] p : f.parameters)
				x.append("     <Parameter Name=\"").append(p[0]).append("\" Type=\"").append(p[1]).append("\" Mode=\"In\"")
						.append(p[2].isEmpty() ? "" : " Nullable=\"true\"").append("/>\n");
			x.append("    </FunctionImport>\n");
		}
		return x.append("   </EntityContainer>\n  </Schema>\n </edmx:DataServices>\n</edmx:Edmx>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
