/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.CommonUtil: persistence access
 * through the persistence layer's "Persistence" bean, product details from <server.home>/conf/product.conf,
 * product parameters in the ADSProductParams table, user details from AaaLogin and plain servlet responses.
 * Only the members the program calls. */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CommonUtil {
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	/** The flags of the framework's call (e.g. whether to go through the cache) make no difference here. */
	public static Persistence getPersistence(boolean... flags) {
		try {
			return (Persistence) BeanUtil.lookup("Persistence");
		} catch (Exception e) {
			throw new IllegalStateException("Persistence is not available", e);
		}
	}

	public static Persistence getPersistenceLite() {
		return getPersistence();
	}

	public static Persistence getCachedPersistence() {
		return getPersistence();
	}

	/** NAME, DOMAINNAME, USER_ID and LOGIN_ID of the AaaLogin row; empty when there is none. */
	public static Properties getUserDetails(Long loginId) {
		Properties prop = new Properties();
		try {
			DataObject dataObject = getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AaaLogin");
				prop.setProperty("NAME", (String) row.get("NAME"));
				prop.setProperty("DOMAINNAME", (String) row.get("DOMAINNAME"));
				prop.put("USER_ID", row.get("USER_ID"));
				prop.put("LOGIN_ID", row.get("LOGIN_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonUtil.getUserDetails", e);
		}
		return prop;
	}

	public static void setResponseText(HttpServletResponse response, String text) {
		writeResponse(response, "text/plain;charset=UTF-8", text);
	}

	public static void setResponseJSON(HttpServletResponse response, String json) {
		writeResponse(response, "application/json;charset=UTF-8", json);
	}

	private static void writeResponse(HttpServletResponse response, String contentType, String text) {
		try {
			response.setContentType(contentType);
			response.getWriter().print(text);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonUtil: response not written", e);
		}
	}

	/** Integrated with another product of the suite, as the install's start names it. */
	public static boolean isProductIntegrated() {
		return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_ADMP"));
	}

	public static Object createClassInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + className, e);
		}
	}

	/** The product's settings, <server.home>/conf/product.conf; empty when it can't be read. */
	public static Properties getProductDetails() {
		Properties props = new Properties();
		File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "CommonUtil.getProductDetails", e);
			}
		}
		return props;
	}

	public static JSONObject getADSProductDetails(String productName) {
		JSONObject details = new JSONObject();
		Properties props = getProductDetails();
		details.put("PRODUCT_NAME", productName);
		details.put("PRODUCT_ID", getProductId());
		details.put("BUILD_NUMBER", props.getProperty("product.build_number", ""));
		details.put("PRODUCT_VERSION", props.getProperty("product.version", ""));
		return details;
	}

	public static String getProductName() {
		return getProductDetails().getProperty("product.name");
	}

	public static String getProductDisplayName() {
		Properties props = getProductDetails();
		return props.getProperty("product.display_name", props.getProperty("product.name"));
	}

	public static String getProductTagName() {
		Properties props = getProductDetails();
		return props.getProperty("product.tag_name", props.getProperty("product.name"));
	}

	public static String getBuildNumber() {
		return getProductDetails().getProperty("product.build_number");
	}

	/** The product's id in the suite: product.id of product.conf, else 2, the id the program's own start uses. */
	public static Long getProductId() {
		return Long.valueOf(getProductDetails().getProperty("product.id", "2").trim());
	}

	/** The domain name of the product's own (non-AD) logins: "<display name> Authentication". */
	public static String getApplicationDomainName() {
		String name = getProductDisplayName();
		return (name == null ? "" : name + " ") + "Authentication";
	}

	public static String getProductParamValue(String paramName) {
		try {
			DataObject dataObject = getProductParamRow(getProductId(), paramName);
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("ADSProductParams").get("PARAM_VALUE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonUtil.getProductParamValue " + paramName, e);
			return null;
		}
	}

	public static void setProductParamValue(String productId, String paramName, String paramValue) {
		try {
			DataObject dataObject = getProductParamRow(Long.valueOf(productId), paramName);
			if (dataObject.isEmpty()) {
				Row row = new Row("ADSProductParams");
				row.set("PRODUCT_ID", Long.valueOf(productId));
				row.set("PARAM_NAME", paramName);
				row.set("PARAM_VALUE", paramValue);
				dataObject.addRow(row);
				getPersistence().add(dataObject);
			} else {
				Row row = dataObject.getFirstRow("ADSProductParams");
				row.set("PARAM_VALUE", paramValue);
				dataObject.updateRow(row);
				getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonUtil.setProductParamValue " + paramName, e);
		}
	}

	private static DataObject getProductParamRow(Long productId, String paramName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		return getPersistence().get("ADSProductParams", criteria);
	}

	/** Sets, on each row of the table that matches, the columns that the JSON names. */
	public static void updateRow(String tableName, Criteria criteria, JSONObject values) throws Exception {
		DataObject dataObject = getPersistence().get(tableName, criteria);
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			for (Object column : row.getColumns()) {
				if (values.has(column.toString())) {
					row.set(column.toString(), values.get(column.toString()));
				}
			}
			dataObject.updateRow(row);
		}
		getPersistence().update(dataObject);
	}
}
