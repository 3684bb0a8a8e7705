/*
 * Integration tests that load the server Spring context and run each test in a transaction, which
 * Spring's test support rolls back by default, so inserted rows do not leak between tests. Data
 * comes from XML resource files read with readFile. Insertion must follow the order class design,
 * deployment for the same architecture, then instantiation; failure tests break that order and
 * check that the wrapped exception message contains an ORA code from CustomOracleException. One
 * test calls the HTTP invoker endpoint on the configured port, so it needs a listening server.
 */
package cern.configdb.fesa.server;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Integration tests for FESA Data Management API implementations.
 * 
 * They use xml files (class design, deployment and instantiation) from
 * resources folder.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/resources/server-context.xml" })
@Transactional
public class FesaDataManagementServerTest {

	@Autowired
	private FesaDataManagementService server;
	
	@Autowired
	private DataSource dataSource;

	@Value("${server.port}")
	private int serverPort;
	
	// Static initializers run in textual order, so this initial value is overwritten by the static
	// block below and tests use "TEST_USER".
	private static String userName = "FESA30";

	static {
		// Set in a static block so the property is in place before the Spring runner builds the
		// context.
		System.setProperty("fesa.server.configuration", "resources/gsi_dev_datasource.properties");
		userName = "TEST_USER";
	}

	// Constant names are sent as architecture strings through toString, e.g. "x86_64".
	private enum Architecture {
		L865, L866, x86_64;
	}

	public enum CustomOracleException {
		en_fesa3_iu_invalid_devices(20126), en_missing_classv_arch(20106), en_classv_architecture_exists(20104), en_du_invalid_class(20111), en_du_architecture_exists(20105);

		private int value;

		private CustomOracleException(int value) {
			this.value = value;
		}

		public String getErrorCode() {
			// Builds the code matched in messages, e.g. en_du_invalid_class gives "ORA-20111"; the
			// match works because wrapException appends the cause message.
			return "ORA-" + value;
		}
	}

	private void insertClassDesign(String filePath, final Architecture architecture) {
		final String classdesignXML = readFile(filePath);
		server.insertClassDesign(classdesignXML, userName, architecture.toString());
	}

	private void insertDeployment(String filePath, final Architecture architecture) {
		final String deployXml = readFile(filePath);
		server.insertDeployment(deployXml, userName, architecture.toString());
	}

	private void insertInstantiation(String filePath) {
		final String instantiationXML = readFile(filePath);
		server.insertInstantiationUnit(instantiationXML, userName);
	}

	@Test
	public void testInsertClassDesign() {
		// Given
		final String className = "GSITemplate";

		// When
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
	}

	@Test
	public void shouldInsertClassDesignAndDeployment() {
		// Given
		final String className = "GSITemplate";

		// When && then
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);
	}

	@Test
	public void shouldInsertClassDesignAndDeployment_MultipleArchitectures() {
		// Given
		final String className = "GSITemplate";

		// When && then
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);

		insertClassDesign(getDesignFileName(className), Architecture.L865);
		insertDeployment(getDeployFileName(className), Architecture.L865);

	}

	@Test
	public void shouldFailInsertingClassAndDeployWithDifferentArchitectures() {
		// Given
		final String className = "GSITemplate";

		// When && then
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		try {
			// The class design exists only for x86_64, so a deployment for L866 has no class
			// version for that architecture.
			insertDeployment(getDeployFileName(className), Architecture.L866);
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains(CustomOracleException.en_missing_classv_arch.getErrorCode()));
		}

	}

	@Test
	public void shouldFailInsertingTwiceTheSameClass() {
		// Given
		final String className = "GSITemplate";

		// When && then
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		try {
			// Same class and architecture a second time, which the database rejects as already
			// existing.
			insertClassDesign(getDesignFileName(className), Architecture.x86_64);
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains(CustomOracleException.en_classv_architecture_exists.getErrorCode()));
		}
	}

	@Test
	public void shouldFailInsertingDeploymentWithNoClass() {
		// Given
		final String className = "GSITemplate";

		// when & then
		try {
			// No class design was inserted first, so the deployment refers to an unknown class.
			insertDeployment(getDeployFileName(className), Architecture.x86_64);
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains(CustomOracleException.en_du_invalid_class.getErrorCode()));
		}
	}

	@Test
	public void shouldFailInsertingTwiceDeploymentWithTheSameArchitecture() {
		// Given
		final String className = "GSITemplate";

		// when & then
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);

		try {
			insertDeployment(getDeployFileName(className), Architecture.x86_64);
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains(CustomOracleException.en_du_architecture_exists.getErrorCode()));
		}
	}

	@Test
	public void shouldInsertInstantiation() {
		// Given
		final String className = "GSITemplate";

		// When
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);
		insertInstantiation(getInstanceFileName(className));
	}

	@Test
	public void shouldListAndExtractInstantiationUnitDefinitions() {
		// Given
		final String className = "GSITemplate";
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);
		insertInstantiation(getInstanceFileName(className));

		// When
		List<InstantiationUnitDefinition> definitions = server.getInstantiationUnitDefinitions("GSITemplateDU");

		// then
		Assert.assertEquals(Arrays.asList(new InstantiationUnitDefinition("GSITemplateDU", "fesa-test-fec", "GSITemplateDU.fesa-test-fec", "1.2.3")), definitions);
		// Exact string comparison, so the stored XML must round-trip identical to readFile's
		// output, including the newline it appends to every line.
		Assert.assertEquals(readFile(getInstanceFileName(className)), server.extractInstantiationUnit(definitions.get(0)));
	}

	@Test
	public void shouldExtractFesa2Instantiation() {
		// Given
		final String instantiationXML = readFile(getInstanceFileName("GSITemplate"));
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		jdbcTemplate.update("insert into fesa_instantiation (classname, version, fecname, content) values (?, ?, ?, ?)", "GSITemplate", "1.0.0",
				"fesa-test-fec", instantiationXML);

		// When && then
		Assert.assertEquals(instantiationXML, server.extractFesa2Instantiation("GSITemplate", "1.0.0", "fesa-test-fec"));
		// No row matches this class, so the DAO returns null rather than throwing.
		Assert.assertNull(server.extractFesa2Instantiation("LTIM", "1.0.0", "fesa-test-fec"));

		// a stored row without content is an error, not an empty instantiation
		jdbcTemplate.update("insert into fesa_instantiation (classname, version, fecname) values (?, ?, ?)", "LTIM", "1.0.0", "fesa-test-fec");
		// The row just inserted has null content, so clobToString fails and the message becomes
		// "Could not extract FESA2 instantiation:Could not transform CLOB to String:...", which
		// contains the checked text.
		try {
			server.extractFesa2Instantiation("LTIM", "1.0.0", "fesa-test-fec");
			Assert.fail("Expected exception not thrown");
		} catch (RuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not transform CLOB to String"));
		}
	}

	@Test
	public void shouldExtractFesa2Design() {
		// Given
		final String className = "GSITemplate";
		// The extract below looks up version "1.0.0" and expects the stored XML to equal the
		// design file exactly.
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);

		// When && then
		Assert.assertEquals(readFile(getDesignFileName(className)), server.extractFesa2Design(className, "1.0.0"));
	}

	@Test
	public void shouldFailInsertingInstantiationWithClassNotDeployed() {
		// Given
		final String className = "GSITemplate";
		insertClassDesign(getDesignFileName(className), Architecture.x86_64);
		insertDeployment(getDeployFileName(className), Architecture.x86_64);

		// when & then
		try {
			// String.replace changes every occurrence of "GSITemplate>", so the instantiation
			// names a class that was never deployed and the insert is refused.
			server.insertInstantiationUnit(readFile(getInstanceFileName(className)).replace("GSITemplate>", "LTIM>"), userName);
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains(CustomOracleException.en_fesa3_iu_invalid_devices.getErrorCode()));
		}
	}

	@Test
	public void shouldFailExtractingMissingInstantiationUnitRemotely() {
		// Given
		HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
		// The proxy is built by hand; afterPropertiesSet must run before getObject, because that
		// is where the proxy is created.
		proxy.setServiceUrl("http://localhost:" + serverPort + "/FesaDataManagementService");
		proxy.setServiceInterface(FesaDataManagementService.class);
		proxy.afterPropertiesSet();
		final FesaDataManagementService remoteServer = (FesaDataManagementService) proxy.getObject();

		// when & then
		try {
			// Nothing was inserted on the server side, and the remote call runs outside this
			// test's transaction, so the extract fails and the wrapped message prefix reaches the
			// client.
			remoteServer.extractInstantiationUnit("GSITemplateDU", "GSITemplateDU.fesa-test-fec");
			Assert.fail("Expected exception message not found");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains("Could not extract FESA3 instantiation:"));
		}
	}

	/**
	 * Return class design file name
	 * 
	 * @param classname
	 * @return String
	 */
	public static String getDesignFileName(String classname) {
		return "resources/xml/1_2_0/classes/" + classname + ".design";
	}

	/**
	 * Return deploy file name
	 * 
	 * @param classname
	 * @return String
	 */
	public static String getDeployFileName(String classname) {
		// E.g. "GSITemplate" gives "resources/xml/1_2_0/deployments/GSITemplateDU.deploy"; the DU
		// suffix matches the deployment unit name used in the tests.
		return "resources/xml/1_2_0/deployments/" + classname + "DU.deploy";
	}

	/**
	 * Return instance file name
	 * 
	 * @param classname
	 * @return String
	 */
	public static String getInstanceFileName(String classname) {
		return "resources/xml/1_2_0/instantiations/DeviceData_" + classname + "DU.instance";
	}

	/**
	 * Reads a file.
	 * 
	 * @param path
	 *            file path
	 * @return String
	 */
	public static String readFile(String path) {
		// Loaded through the system class loader; a missing resource yields a null stream, which
		// fails with a NullPointerException rather than reaching the IOException branch.
		InputStream stream = ClassLoader.getSystemResourceAsStream(path);
		StringBuilder builder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				// Every line, including the last, gets '\n', so the result always ends with a
				// newline and any CRLF line endings become LF.
				builder.append('\n');
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return builder.toString();
	}
}
