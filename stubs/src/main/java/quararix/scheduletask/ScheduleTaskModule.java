// Stand-in for the host platform: the schedule module; its admin password comes from the setting host.scheduleAdminPassword.
package quararix.scheduletask;

public class ScheduleTaskModule {
	private static final ScheduleTaskModule INSTANCE = new ScheduleTaskModule();

	public static ScheduleTaskModule getInstance() {
		return INSTANCE;
	}

	public String getScheduleAdminPassword() {
		return System.getProperty("host.scheduleAdminPassword", "");
	}
}
