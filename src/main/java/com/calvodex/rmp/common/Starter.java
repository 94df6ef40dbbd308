package com.calvodex.rmp.common;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.errors.CustomErrorReportValve;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.export.pst.PSTExportUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.service.RMPService;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.restore.SPRestoreUtil;
import com.calvodex.rmp.util.backupdb.DBBackupManager;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.json.JSONObject;

/**
 * The program's start: the product home, the database, the web server with the web application
 * (webapps/admp_rmp at the context root), then the product service and the task scheduler.
 */
public class Starter {

	/** Objects of each domain kept in memory, by domain id; cleared when a domain is deleted. */
	public static HashMap<Long, HashMap<String, JSONObject>> allObjectsInfo = new HashMap<>();

	/**
	 * Null until start sets it, unless it is given on the command line.
	 */
	public static String getProductHome() {
		return System.getProperty("server.home");
	}

	public static boolean isElasticSearchAvailable() {
		return RMPCommonUtil.isElasticSearchAvailable();
	}

	public static boolean isFileExists(File file) {
		return file != null && file.exists();
	}

	/** Makes the jar at the path loadable through the calling thread's context class loader. */
	public static void addClassPath(String path) throws Exception {
		// A missing jar is ignored. Each call stacks a new loader over the previous one, for the
		// calling thread only.
		File jar = new File(path);
		if (jar.exists()) {
			Thread thread = Thread.currentThread();
			thread.setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, thread.getContextClassLoader()));
		}
	}

	public static void updateAsposeLicense() {
		PSTExportUtil.updateAsposeLicense();
	}

	/**
	 * The product home is server.home, else the parent of the working folder (the product runs
	 * from its bin folder); server.dir and product.home follow it when not given.
	 */
	public static void main(String[] args) throws Exception {
		start().getServer().await();
	}

	/** Brings the program up and returns its running web server. */
	public static Tomcat start() throws Exception {
		// The default ".." is resolved against the working folder; the canonical form makes every
		// later path absolute.
		String home = new File(System.getProperty("server.home", "..")).getCanonicalPath();
		System.setProperty("server.home", home);
		// Set only when absent, so values given on the command line win.
		for (String name : new String[] {"server.dir", "product.home"}) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, home);
			}
		}
		LogWriter.general.info("Starting the product at " + home);
		// The database comes up first; the settings and registrations below go through the
		// persistence layer.
		new StandAlonePersistence().startServer();
		// the default admin's language and personal settings, in this server's time zone, as a technician's are made
		PersonalizeSettingsConfiguration.addUserInPersonalizeDetails(1L);

		JSONObject ports = new XMLHandler("server.xml").getConnectionSettings();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(home);
		// A valid http.port system property overrides the HTTP port from server.xml; otherwise
		// server.xml's port is used.
		tomcat.setPort(Integer.getInteger("http.port", Integer.parseInt(ports.getString("HTTP"))));
		// Creates the default HTTP connector on that port before any SSL connector is added.
		tomcat.getConnector();
		if (ports.getBoolean("SSL")) {
			JSONObject attributes = new XMLHandler("server.xml").getSSLConnectorAttributes();
			Connector ssl = new Connector(attributes.optString("protocol", "HTTP/1.1"));
			// protocol goes to the constructor and name is skipped; every other attribute is set
			// by name as a string.
			for (String name : attributes.keySet()) {
				if (!name.equals("protocol") && !name.equals("name")) {
					IntrospectionUtils.setProperty(ssl, name, attributes.getString(name));
				}
			}
			tomcat.getService().addConnector(ssl);
		}
		// the product's error pages (RMPXMLHandler.updateErrorReportValve names the same valve in server.xml)
		((StandardHost) tomcat.getHost()).setErrorReportValveClass(CustomErrorReportValve.class.getName());
		tomcat.addWebapp("", new File(home, "webapps" + File.separator + "admp_rmp").getPath());
		tomcat.start();

		RMPService service = new RMPService();
		// The hook stops the service before the web server. If stopping the service throws, the
		// hook does not stop the web server.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.stop();
				service.destroy();
				tomcat.stop();
			} catch (Exception e) {
				LogWriter.general.severe("Starter: stop failed " + LogWriter.getStackTrace(e));
			}
		}));
		service.create(null);
		service.start();
		// The repositories and Microsoft 365 accounts already stored get their in-memory objects
		ESNodeDetails.registerAllNodeObjects();
		TenantConfigurationServer.registerAllO365AccountObjects();
		// and so do the Azure AD tenants; their operations cut off by the last stop are marked interrupted
		AzureConfigurationServer.handleAzureStartup();
		// The database backup's snapshot repository is registered once Elasticsearch is up (it waits for it)
		new Thread(ESBackupUtil::findRepositoryToRegister).start();
		// The local node's repository gets its measured space, as the node's registration (ESClusterActions) measures it
		LSStorageUtil.refreshStorage(new JSONObject().put("repositoryId", ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID")).put("needSize", false));
		// Set only when the key is missing, so an existing flag survives restarts.
		if (!MailboxManagerServer.mailboxRefreshKeyExists()) {
			MailboxManagerServer.setMailboxPPMRefreshStatusFlag(false);
		}
		// Google Workspace and WorkDrive operations cut off by the last stop are marked interrupted, which lets new ones start
		GUtil.updateInterruptedOperations();
		WDUtil.updateInterruptedOperations();
		// Database backups cut off by the last stop are marked interrupted
		DBBackupManager.updateInterruptedBackups();
		// The SharePoint tenants, backup jobs and sites already stored get theirs; their operations cut off are marked interrupted
		SPAccountManager.registerAllSPTenants();
		BackupJobManager.registerAllBackupObjects();
		SiteManager.registerAllSites();
		SiteManager.registerAllSiteCollections();
		SPBackupUtil.checkAndUpdateInterruptedBackups();
		SPRestoreUtil.checkAndUpdateInterruptedRestores();
		// The task scheduler comes up last, after every registration and interrupted-operation
		// update above.
		BeanUtil.lookup("Scheduler");
		// The port of the plain HTTP connector.
		LogWriter.general.info("Started on port " + tomcat.getConnector().getPort());
		return tomcat;
	}
}
