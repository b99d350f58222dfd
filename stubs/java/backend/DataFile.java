/*
 * Stand-in for the app's OData back-end: the records of the approvals service's data file and
 * their parser. The format is described at the top of the demo data file (assets/demo_data.txt):
 * [section] lines, then one record per line with tab-separated columns, '#' comments, '-' for an
 * empty value, days relative to "today" or as ISO dates.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DataFile {

	static final class Employee {
		String number, firstName, lastName;
		boolean manager, ownTeam;
		Set<DayOfWeek> workDays = EnumSet.noneOf(DayOfWeek.class);
		BigDecimal target;
		LocalDate from, to;

		String name() {
			return firstName + " " + lastName;
		}

		boolean employed(LocalDate day) {
			return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
		}

		boolean works(LocalDate day) {
			return employed(day) && workDays.contains(day.getDayOfWeek());
		}
	}

	static final class LeaveType {
		String code, text;
		int rgb;
	}

	static final class LeaveRequest {
		String id, employee, type, status, note, comment;
		int version;
		LocalDate start, end;
		LocalTime startTime, endTime;
		LocalDateTime changed;

		boolean allDay() {
			return startTime == null;
		}

		boolean covers(LocalDate day) {
			return !day.isBefore(start) && !day.isAfter(end);
		}
	}

	static final class TimeAccount {
		String employee, type, sequence, name, absenceType, unit;
		LocalDate validFrom, validTo, deductFrom, deductTo;
		BigDecimal entitlement, used;
	}

	static final class TimeEntry {
		String counter, employee, rejectCode, task, project, note;
		LocalDate day;
		BigDecimal hours;
		int status;
		LocalDateTime changed;
	}

	static final class Action {
		String set, code, text;
		boolean approve, addInfo;
	}

	/** One data line: its number in the file (for messages) and its cells. */
	private static final class Row {
		final int line;
		final String[] cells;

		Row(int line, String[] cells) {
			this.line = line;
			this.cells = cells;
		}

		String get(int i) {
			String s = cells[i].trim();
			return s.equals("-") ? "" : s;
		}
	}

	private static final List<String> SECTIONS = Arrays.asList("employees", "leave_types", "leave_requests",
			"time_accounts", "rejection_reasons", "actions", "time_account_fields", "time_entry_fields", "time_entries");
	private static final int[] COLUMNS = { 9, 3, 11, 10, 2, 5, 1, 1, 10 };
	private static final List<String> DAY_NAMES = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

	final List<Employee> employees = new ArrayList<Employee>();
	final List<LeaveType> leaveTypes = new ArrayList<LeaveType>();
	final List<LeaveRequest> leaveRequests = new ArrayList<LeaveRequest>();
	final List<TimeAccount> timeAccounts = new ArrayList<TimeAccount>();
	final List<TimeEntry> timeEntries = new ArrayList<TimeEntry>();
	final Map<String, String> rejectionReasons = new LinkedHashMap<String, String>();
	final List<Action> actions = new ArrayList<Action>();
	final List<String> timeAccountFields = new ArrayList<String>();
	final List<String> timeEntryFields = new ArrayList<String>();
	private final LocalDate today;

	/** Reads all sections first and then builds the records in dependency order. */
	DataFile(Reader reader, LocalDate today) throws IOException {
		this.today = today;
		List<List<Row>> sections = new ArrayList<List<Row>>();
		for (int i = 0; i < SECTIONS.size(); i++)
			sections.add(new ArrayList<Row>());
		BufferedReader in = new BufferedReader(reader);
		int section = -1;
		String line;
		for (int no = 1; (line = in.readLine()) != null; no++) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				section = SECTIONS.indexOf(line.trim().replaceAll("^\\[|\\]$", ""));
				if (section < 0)
					throw new IllegalArgumentException("data file line " + no + ": unknown section " + line.trim());
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (section < 0 || cells.length != COLUMNS[section])
				throw new IllegalArgumentException("data file line " + no + ": expected "
						+ (section < 0 ? "a [section] first" : COLUMNS[section] + " tab-separated columns"));
			sections.get(section).add(new Row(no, cells));
		}
		for (int i = 0; i < SECTIONS.size(); i++) {
			for (Row row : sections.get(i)) {
				try {
					add(i, row);
				} catch (RuntimeException e) {
					throw new IllegalArgumentException("data file line " + row.line + ": " + e.getMessage(), e);
				}
			}
		}
	}

	private void add(int section, Row r) {
		switch (SECTIONS.get(section)) {
		case "employees": {
			Employee e = new Employee();
			e.number = r.get(0);
			e.firstName = r.get(1);
			e.lastName = r.get(2);
			e.manager = flag(r.get(3));
			e.ownTeam = flag(r.get(4));
			for (char c : r.get(5).toCharArray())
				e.workDays.add(DayOfWeek.of(c - '0'));
			e.target = new BigDecimal(r.get(6));
			e.from = r.get(7).isEmpty() ? null : day(r.get(7));
			e.to = r.get(8).isEmpty() ? null : day(r.get(8));
			employees.add(e);
			break;
		}
		case "leave_types": {
			LeaveType t = new LeaveType();
			t.code = r.get(0);
			t.text = r.get(1);
			t.rgb = Integer.parseInt(r.get(2), 16);
			leaveTypes.add(t);
			break;
		}
		case "leave_requests": {
			LeaveRequest l = new LeaveRequest();
			l.id = r.get(0);
			l.employee = employee(r.get(1)).number;
			l.type = leaveType(r.get(2)).code;
			l.status = r.get(3);
			if (!Arrays.asList("P", "A", "R").contains(l.status))
				throw new IllegalArgumentException("status must be P, A or R");
			l.version = Integer.parseInt(r.get(4));
			LocalDate[] days = days(r.get(5));
			l.start = days[0];
			l.end = days[1];
			if (!r.get(6).isEmpty()) {
				l.startTime = LocalTime.parse(r.get(6));
				l.endTime = LocalTime.parse(r.get(7));
				if (!l.start.equals(l.end) || !l.startTime.isBefore(l.endTime))
					throw new IllegalArgumentException("a leave of hours lies within one day");
			}
			l.changed = LocalDateTime.of(day(r.get(8)), LocalTime.parse(r.get(9)));
			l.note = r.get(10);
			leaveRequests.add(l);
			break;
		}
		case "time_accounts": {
			TimeAccount a = new TimeAccount();
			a.employee = employee(r.get(0)).number;
			a.type = r.get(1);
			a.sequence = r.get(2);
			a.name = r.get(3);
			a.absenceType = leaveType(r.get(4)).code;
			a.unit = r.get(5);
			if (!a.unit.equals("D") && !a.unit.equals("H"))
				throw new IllegalArgumentException("unit must be D or H");
			LocalDate[] valid = days(r.get(6)), deductible = days(r.get(7));
			a.validFrom = valid[0];
			a.validTo = valid[1];
			a.deductFrom = deductible[0];
			a.deductTo = deductible[1];
			a.entitlement = new BigDecimal(r.get(8));
			a.used = new BigDecimal(r.get(9));
			timeAccounts.add(a);
			break;
		}
		case "rejection_reasons":
			rejectionReasons.put(r.get(0), r.get(1));
			break;
		case "actions": {
			Action a = new Action();
			a.set = r.get(0);
			a.code = r.get(1);
			a.text = r.get(2);
			if (!r.get(3).equals("A") && !r.get(3).equals("R"))
				throw new IllegalArgumentException("action kind must be A or R");
			a.approve = r.get(3).equals("A");
			a.addInfo = flag(r.get(4));
			actions.add(a);
			break;
		}
		case "time_account_fields":
			timeAccountFields.add(r.get(0));
			break;
		case "time_entry_fields":
			timeEntryFields.add(r.get(0));
			break;
		default: // time_entries: a range stands for one entry on each working day without full-day leave
			Employee e = employee(r.get(0));
			LocalDate[] days = days(r.get(1));
			int status = Integer.parseInt(r.get(3));
			if (status != 20 && status != 30 && status != 40)
				throw new IllegalArgumentException("status must be 20, 30 or 40");
			if ((status == 40) != rejectionReasons.containsKey(r.get(4)))
				throw new IllegalArgumentException("a rejected entry, and only that, names a known reject code");
			for (LocalDate d = days[0]; !d.isAfter(days[1]); d = d.plusDays(1)) {
				if (days[0].equals(days[1]) || (e.works(d) && !onFullDayLeave(e, d))) {
					TimeEntry t = new TimeEntry();
					t.counter = String.format("%06d", timeEntries.size() + 1);
					t.employee = e.number;
					t.day = d;
					t.hours = new BigDecimal(r.get(2));
					t.status = status;
					t.rejectCode = r.get(4);
					t.changed = LocalDateTime.of(day(r.get(5)), LocalTime.parse(r.get(6)));
					t.task = r.get(7);
					t.project = r.get(8);
					t.note = r.get(9);
					timeEntries.add(t);
				}
			}
		}
	}

	private boolean onFullDayLeave(Employee e, LocalDate day) {
		for (LeaveRequest l : leaveRequests)
			if (l.employee.equals(e.number) && l.status.equals("A") && l.allDay() && l.covers(day))
				return true;
		return false;
	}

	Employee employee(String number) {
		for (Employee e : employees)
			if (e.number.equals(number))
				return e;
		throw new IllegalArgumentException("unknown employee " + number);
	}

	private LeaveType leaveType(String code) {
		for (LeaveType t : leaveTypes)
			if (t.code.equals(code))
				return t;
		throw new IllegalArgumentException("unknown leave type " + code);
	}

	private static boolean flag(String yesNo) {
		if (!yesNo.equals("Y") && !yesNo.equals("N"))
			throw new IllegalArgumentException("expected Y or N, not " + yesNo);
		return yesNo.equals("Y");
	}

	/** A day or a range "day..day". */
	private LocalDate[] days(String s) {
		int dots = s.indexOf("..");
		LocalDate from = day(dots < 0 ? s : s.substring(0, dots)), to = dots < 0 ? from : day(s.substring(dots + 2));
		if (to.isBefore(from))
			throw new IllegalArgumentException("range ends before it starts: " + s);
		return new LocalDate[] { from, to };
	}

	/** 2026-06-01, +3 / -10 / 0 (days from today), W-1/Tue (a day of a week relative to this week), Y+1-03-31. */
	private LocalDate day(String s) {
		if (s.startsWith("W")) {
			int slash = s.indexOf('/');
			int weekDay = DAY_NAMES.indexOf(s.substring(slash + 1));
			if (slash < 0 || weekDay < 0)
				throw new IllegalArgumentException("bad week day " + s);
			return today.with(DayOfWeek.MONDAY).plusWeeks(Integer.parseInt(s.substring(1, slash))).plusDays(weekDay);
		}
		if (s.startsWith("Y")) {
			String years = s.substring(1, s.length() - 6);
			return LocalDate.parse(today.getYear() + (years.isEmpty() ? 0 : Integer.parseInt(years)) + s.substring(s.length() - 6));
		}
		if (s.matches("[+-]?\\d+"))
			return today.plusDays(Integer.parseInt(s));
		return LocalDate.parse(s);
	}
}
