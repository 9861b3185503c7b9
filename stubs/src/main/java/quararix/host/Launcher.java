// Stand-in for the host platform: the host's start. Boots the H2 repository, runs the plug-in's upgrade chain, wires the stand-in
// modules into the plug-in, activates it, runs its post tasks, and serves it on localhost with Jetty.
// Settings (system properties): host.repository (JDBC URL), host.port, host.user, host.userAlias.
package quararix.host;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.composite.postupgrade.BasePostTask;
import quararix.framework.IModule;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.metadata.IMetadataModule;
import quararix.metadata.MetadataModule;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameterPanelService;
import quararix.param.ParameterPanelService;
import quararix.repository.DAOModule;
import quararix.repository.IDAOModule;
import quararix.repository.UpgradeTask;
import quararix.state.IStateModule;
import quararix.state.StateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.DBType;

public class Launcher {
	private static final Logger LOG = Logger.getLogger(Launcher.class);
	private static final String PLUGIN = "quararix.daq";
	private static final String REPOSITORY_ID = "DS.SYSTEM\u77e5\u8bc6\u5e93";
	private static final String[] SERVLETS = {"quararix.daq.DataAcquisitionServlet", "quararix.daq.LoadValueListServlet",
			"quararix.daq.excelimport.DownloadExcelErrorDataServlet", "quararix.daq.excelimport.ExcelTemplateDownloadServlet",
			"quararix.daq.excelimport.ExcelTemplateUploadServlet"};
	private static final String[] HOST_TABLES = {
			"CREATE TABLE IF NOT EXISTS t_restree (c_resid VARCHAR(255) PRIMARY KEY, c_resname VARCHAR(255), c_resalias VARCHAR(255),"
					+ " c_pid VARCHAR(255), c_restype VARCHAR(255), c_order INTEGER, c_perm VARCHAR(4000), c_resdesc VARCHAR(4000),"
					+ " c_created TIMESTAMP, c_lastmodified TIMESTAMP)",
			"CREATE TABLE IF NOT EXISTS t_funclist (c_funcid VARCHAR(255) PRIMARY KEY, c_funcname VARCHAR(255), c_funcalias VARCHAR(255),"
					+ " c_funcdesc VARCHAR(255), c_sysid VARCHAR(255), c_pfuncid VARCHAR(255), c_isbuiltin VARCHAR(1))",
			"CREATE TABLE IF NOT EXISTS t_role_func (c_roleid VARCHAR(255), c_funcid VARCHAR(255))",
			"CREATE TABLE IF NOT EXISTS t_module_version (c_module VARCHAR(255) PRIMARY KEY, c_version VARCHAR(50))",
			"CREATE TABLE IF NOT EXISTS t_datasource (c_id VARCHAR(255) PRIMARY KEY, c_name VARCHAR(255), c_url VARCHAR(1000),"
					+ " c_user VARCHAR(255), c_password VARCHAR(255), c_drivertype VARCHAR(50))",
			"CREATE TABLE IF NOT EXISTS t_parameter (c_id VARCHAR(255) PRIMARY KEY, c_name VARCHAR(255), c_alias VARCHAR(255),"
					+ " c_desc VARCHAR(255), c_datasrcid VARCHAR(255), c_defaultvalue VARCHAR(1000), c_standbytype VARCHAR(50),"
					+ " c_standbyvalue VARCHAR(4000))",
			"MERGE INTO t_restree (c_resid, c_resname, c_resalias, c_restype, c_order) KEY (c_resid) VALUES"
					+ " ('DEFAULT_TREENODE', 'DEFAULT_TREENODE', 'Resources', 'DEFAULT_TREENODE', 1),"
					+ " ('ADVANCED_SECURITY', 'ADVANCED_SECURITY', 'Security', 'ADVANCED_SECURITY', 2)"};

	private final Server server;
	private final DAOModule daoModule;

	private Launcher(Server server, DAOModule daoModule) {
		this.server = server;
		this.daoModule = daoModule;
	}

	public static void main(String[] args) throws Exception {
		final Launcher launcher = start(System.getProperty("host.repository", "jdbc:h2:file:./data/repository;AUTO_SERVER=TRUE"),
				Integer.getInteger("host.port", 8080));
		Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
		LOG.warn("Serving on http://localhost:" + launcher.getPort() + "/vision/");
		launcher.server.join();
	}

	public static Launcher start(String url, int port) throws Exception {
		DAOModule daoModule = new DAOModule(url, CatalogElement.class, DataSource.class, Parameter.class);
		try (Connection conn = DriverManager.getConnection(url)) {
			createHostTables(conn, url);
			runTasks(conn, PLUGIN, PLUGIN + ".upgrade.UpgradeTask_");
		}
		StateModule state = new StateModule(System.getProperty("host.user", "admin"), System.getProperty("host.userAlias", "Administrator"));
		FreeQueryModule.getInstance().setStateModule(state);
		CatalogTreeModule catalogTree = new CatalogTreeModule();
		MetadataModule metadata = new MetadataModule(catalogTree);
		Class<?> moduleClass = Class.forName(PLUGIN + ".DataAcquisitionModule");
		Object module = moduleClass.getMethod("getInstance").invoke(null);
		Object[][] setters = {{"setDaoModule", IDAOModule.class, daoModule}, {"setCatalogTreeModule", ICatalogTreeModule.class, catalogTree},
				{"setUserManagerModule", IUserManagerModule.class, state}, {"setStateModule", IStateModule.class, state},
				{"setMetadataModule", IMetadataModule.class, metadata}, {"setParameterPanelService", IParameterPanelService.class, new ParameterPanelService()}};
		for (Object[] setter : setters) {
			moduleClass.getMethod((String) setter[0], (Class<?>) setter[1]).invoke(module, setter[2]);
		}
		((IModule) module).activate();
		try (Connection conn = DriverManager.getConnection(url)) {
			runTasks(conn, PLUGIN + ".postupgrade", PLUGIN + ".postupgrade.PostTask_");
		}

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addEventListener(new ServletRequestListener() {
			public void requestInitialized(ServletRequestEvent event) {
				state.doStartRequest((HttpServletRequest) event.getServletRequest());
			}

			public void requestDestroyed(ServletRequestEvent event) {
				state.doEndRequest((HttpServletRequest) event.getServletRequest());
			}
		});
		for (String servlet : SERVLETS) {
			context.addServlet(servlet, "/vision/" + servlet.substring(servlet.lastIndexOf('.') + 1));
		}
		Map<String, Object> targets = new HashMap<String, Object>();
		targets.put("DataAcquisitionModule", module);
		targets.put("CatalogTreeModule", catalogTree);
		targets.put("MetadataModule", metadata);
		context.addServlet(new ServletHolder(new RMIServlet(targets)), "/vision/RMIServlet");
		server.setHandler(context);
		server.start();
		return new Launcher(server, daoModule);
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() {
		try {
			server.stop();
		} catch (Exception e) {
			LOG.error("Jetty stop", e);
		}
		daoModule.close();
	}

	private static void createHostTables(Connection conn, String url) throws SQLException {
		try (Statement stat = conn.createStatement()) {
			for (String sql : HOST_TABLES) {
				stat.executeUpdate(sql);
			}
		}
		try (PreparedStatement prep = conn.prepareStatement(
				"MERGE INTO t_datasource (c_id, c_name, c_url, c_drivertype) KEY (c_id) VALUES (?, ?, ?, ?)")) {
			prep.setString(1, REPOSITORY_ID);
			prep.setString(2, REPOSITORY_ID.substring(3));
			prep.setString(3, url);
			prep.setString(4, DBType.H2.name());
			prep.executeUpdate();
		}
	}

	/**
	 * The upgrade runner: from the module's stored version (the task "New" when there is none), runs
	 * the task named after the version while one exists, storing each new version; stops at a failed task.
	 */
	private static void runTasks(Connection conn, String module, String classPrefix) throws Exception {
		String version = null;
		try (PreparedStatement prep = conn.prepareStatement("SELECT c_version FROM t_module_version WHERE c_module = ?")) {
			prep.setString(1, module);
			ResultSet rs = prep.executeQuery();
			if (rs.next()) {
				version = rs.getString(1);
			}
		}
		while (true) {
			Class<?> taskClass;
			try {
				taskClass = Class.forName(classPrefix + (version == null ? "New" : version.replace('.', '_')));
			} catch (ClassNotFoundException e) {
				return;
			}
			Object task = taskClass.getDeclaredConstructor().newInstance();
			boolean done;
			if (task instanceof UpgradeTask) {
				done = ((UpgradeTask) task).doUpgrade(conn, DBType.H2);
				version = ((UpgradeTask) task).getNewVersion();
			} else {
				done = ((BasePostTask) task).doUpgrade();
				version = ((BasePostTask) task).getNewVersion();
				if (done) {
					DAOModule.getInstance().doCommit();
				} else {
					DAOModule.getInstance().doRollback();
				}
			}
			if (!done) {
				LOG.error(taskClass.getName() + " failed; the module stays at its version");
				return;
			}
			try (PreparedStatement prep = conn.prepareStatement("MERGE INTO t_module_version (c_module, c_version) KEY (c_module) VALUES (?, ?)")) {
				prep.setString(1, module);
				prep.setString(2, version);
				prep.executeUpdate();
			}
		}
	}
}
