/*
 * Describes one calendar of an account session and flattens it into a map for IPC. The constructor
 * derives uid and the edit flag from its arguments, and getIpcData copies the fields and turns the
 * reminder pairs into strings.
 */
package objects;

import java.util.ArrayList;
import java.util.HashMap;

public class CCCalendar {
	public String uid;
	public String session;
	
	public String absoluteId;
	public String title;
	public String bgColor;
	public boolean isHidden;
	public boolean isSelected;
	public boolean canEditCalendar;
	public String accessRole;
	public ArrayList<ArrayList<Object>> defaultReminders;
	
	public CCCalendar(String session, String absoluteId, String title,  String bgColor, boolean isHidden, boolean isSelected, String accessRole, ArrayList<ArrayList<Object>> defaultReminders) {
		this.session = session;
		this.absoluteId = absoluteId;
		this.uid = absoluteId + session;
		this.title = title;
		this.bgColor = bgColor;
		this.isHidden = isHidden;
		this.isSelected = isSelected;
		this.accessRole = accessRole;
		this.defaultReminders = defaultReminders;
		
		// Only "owner" or "writer" access allows editing; accessRole must be non-null, or the
		// equals call throws.
		this.canEditCalendar = accessRole.equals("owner") || accessRole.equals("writer");
	}
	
	public HashMap getIpcData() {
		HashMap data = new HashMap();
		
		CCNullSafety.putMap(data, "id", uid);
		CCNullSafety.putMap(data, "absoluteId", absoluteId);
		CCNullSafety.putMap(data, "session", session);
		CCNullSafety.putMap(data, "title", title);
		CCNullSafety.putMap(data, "bgColor", bgColor);
		
		CCNullSafety.putMap(data, "isHidden", isHidden);
		CCNullSafety.putMap(data, "isSelected", isSelected);
		CCNullSafety.putMap(data, "canEditCalendar", canEditCalendar);
		
		// Each reminder adds its first two elements as strings, in order: [["popup", 10],
		// ["email", 30]] becomes ["popup", "10", "email", "30"]; defaultReminders must be non-null
		// and each reminder needs at least two elements.
		ArrayList<String> remindersData = new ArrayList();
		for (ArrayList<Object> reminder : defaultReminders) {
			remindersData.add(reminder.get(0).toString());
			remindersData.add(reminder.get(1).toString());
		}
		CCNullSafety.putMap(data, "defaultReminders", remindersData);
		CCNullSafety.putMap(data, "canEditCalendar", canEditCalendar);
		return data;
	}
}
