/*
 * Stores and reads FESA XML in the H2 tables class_design, deploy_unit, deploy_unit_class and
 * instantiation_unit, reading the needed fields from each document by XPath through parse, nodes
 * and text before any row is written. Inserts must come in order: class design, then deploy unit,
 * then instantiation unit, since each insert checks the rows that the one before it stored. All
 * SQL goes through prepare, which binds every value as a string in order, and then through count,
 * update or content. Extraction fails with ORA-01403 when no row matches, and content gives only
 * the first row.
 */
package configdb.stub;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the PL/SQL packages of the Oracle configuration database, bound to H2 aliases by
 * configdb-stub.sql. Each routine works on the caller's connection, so it takes part in the
 * caller's transaction, and fails with an SQLException whose message starts with the Oracle
 * error code.
 */
public final class ConfigurationRoutines {

	private ConfigurationRoutines() {
	}

	/**
	 * fesa_class_insertion.insert_class_design: stores a class design for an architecture.
	 */
	public static void insertClassDesign(Connection c, String xml, String username, String architecture) throws SQLException {
		Document design = parse(xml);
		String className = text(design, "/equipment-model/information/class-name");
		String version = text(design, "/equipment-model/information/version");
		if (count(c, "select count(*) from class_design where class_name = ? and version = ? and architecture = ?", className, version, architecture) > 0) {
			throw new SQLException("ORA-20104: class " + className + " " + version + " exists for architecture " + architecture);
		}
		update(c, "insert into class_design values (?, ?, ?, ?)", className, version, architecture, xml);
	}

	/**
	 * fesa_deployment_insertion.insert_deployment: stores a deploy unit whose classes are stored
	 * for the same architecture.
	 */
	public static void insertDeployment(Connection c, String xml, String username, String architecture) throws SQLException {
		Document deployment = parse(xml);
		String name = text(deployment, "/deploy-unit/information/deploy-unit-name");
		String[] version = text(deployment, "/deploy-unit/information/version").split("\\.");
		NodeList classes = nodes(deployment, "/deploy-unit/class");
		for (int i = 0; i < classes.getLength(); i++) {
			String className = text(classes.item(i), "class-name");
			String classVersion = text(classes.item(i), "version");
			if (count(c, "select count(*) from class_design where class_name = ? and version = ?", className, classVersion) == 0) {
				throw new SQLException("ORA-20111: class " + className + " " + classVersion + " does not exist");
			}
			if (count(c, "select count(*) from class_design where class_name = ? and version = ? and architecture = ?", className, classVersion, architecture) == 0) {
				throw new SQLException("ORA-20106: class " + className + " " + classVersion + " is missing for architecture " + architecture);
			}
		}
		if (count(c, "select count(*) from deploy_unit where deploy_unit_name = ? and architecture = ?", name, architecture) > 0) {
			throw new SQLException("ORA-20105: deploy unit " + name + " exists for architecture " + architecture);
		}
		update(c, "insert into deploy_unit values (?, ?, ?, ?, ?)", name, architecture, version[0], version[1], version[2]);
		for (int i = 0; i < classes.getLength(); i++) {
			update(c, "insert into deploy_unit_class values (?, ?, ?, ?)", name, architecture, text(classes.item(i), "class-name"), text(classes.item(i), "version"));
		}
	}

	/**
	 * fesa_instantiation_insertion.insert_instantiation_unit: stores an instantiation unit of the
	 * server "deploy unit.fec", replacing the one stored before.
	 */
	public static void insertInstantiationUnit(Connection c, String xml, String username) throws SQLException {
		Document unit = parse(xml);
		String deployUnitName = text(unit, "/instantiation-unit/information/deploy-unit-name");
		String fecName = text(unit, "/instantiation-unit/information/fec-name");
		NodeList classes = nodes(unit, "/instantiation-unit/classes/*");
		for (int i = 0; i < classes.getLength(); i++) {
			String className = classes.item(i).getNodeName();
			if (count(c, "select count(*) from deploy_unit_class where deploy_unit_name = ? and class_name = ?", deployUnitName, className) == 0) {
				throw new SQLException("ORA-20126: deploy unit " + deployUnitName + " does not deploy class " + className);
			}
		}
		update(c, "merge into instantiation_unit key (deploy_unit_name, server_name) values (?, ?, ?, ?)", deployUnitName, deployUnitName + "." + fecName, fecName, xml);
	}

	/**
	 * fesa_instantiation_insertion.insert_instantiation_unit with a mode, which is accepted as is.
	 */
	public static void insertInstantiationUnit(Connection c, String xml, String username, String mode) throws SQLException {
		insertInstantiationUnit(c, xml, username);
	}

	/**
	 * fesa_instantiation_extraction.extract_instantiation: the stored instantiation unit.
	 */
	public static String extractInstantiation(Connection c, String deployUnitName, String serverName) throws SQLException {
		return content(c, "select content from instantiation_unit where deploy_unit_name = ? and server_name = ?", deployUnitName, serverName);
	}

	/**
	 * rdbms_to_xml.transfer_fesa_class: the stored design of a class version.
	 */
	public static String transferFesaClass(Connection c, String className, String classVersion, String frameworkVersion) throws SQLException {
		return content(c, "select content from class_design where class_name = ? and version = ?", className, classVersion);
	}

	private static String content(Connection c, String sql, String... values) throws SQLException {
		try (PreparedStatement statement = prepare(c, sql, values); ResultSet rs = statement.executeQuery()) {
			if (!rs.next()) {
				throw new SQLException("ORA-01403: no data found");
			}
			return rs.getString(1);
		}
	}

	private static int count(Connection c, String sql, String... values) throws SQLException {
		try (PreparedStatement statement = prepare(c, sql, values); ResultSet rs = statement.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void update(Connection c, String sql, String... values) throws SQLException {
		try (PreparedStatement statement = prepare(c, sql, values)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, String... values) throws SQLException {
		PreparedStatement statement = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setString(i + 1, values[i]);
		}
		return statement;
	}

	private static Document parse(String xml) throws SQLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new SQLException("ORA-31011: XML parsing failed: " + e.getMessage(), e);
		}
	}

	private static NodeList nodes(Node node, String path) throws SQLException {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new SQLException("ORA-31011: " + path + ": " + e.getMessage(), e);
		}
	}

	private static String text(Node node, String path) throws SQLException {
		NodeList found = nodes(node, path);
		if (found.getLength() == 0) {
			throw new SQLException("ORA-01400: " + path + " is missing");
		}
		return found.item(0).getTextContent().trim();
	}
}
