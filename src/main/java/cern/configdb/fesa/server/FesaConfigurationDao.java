/*
 * Runs the FESA configuration stored procedures and queries through one JdbcTemplate built from
 * the supplied DataSource. Insert methods pass XML plus user, architecture or mode to PL/SQL
 * procedures; extract methods read a CLOB, from an OUT parameter or a result column, and turn it
 * into a String with clobToString. Every failure is logged and rethrown as a RuntimeException
 * whose message is the operation text, a colon, then the cause message, so callers can match on
 * either part. The methods are package-private and are reached through the service implementation
 * in the same package.
 */
package cern.configdb.fesa.server;

import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.BufferedReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * This class is responsible for JDBC access to database implemented with Spring JDBC features.
 */
public class FesaConfigurationDao {

	private static final Logger LOGGER = Logger.getLogger(FesaConfigurationDao.class);

	/**
	 * PL/SQL block where position 1 receives the function's CLOB result and positions 2 and 3 take
	 * the deployment unit name and server name.
	 */
	private static final String EXTRACT_INSTANTIATION = "begin :1 := fesa_instantiation_extraction.extract_instantiation(:2,:3); end;";
	/**
	 * JDBC escape call: position 1 is the returned CLOB, 2 the class name, 3 the class version;
	 * the third procedure argument is the fixed literal shown.
	 */
	private static final String EXTRACT_FESA2_DESIGN = "{ ? = call rdbms_to_xml.transfer_fesa_class (?, ?, '2.10') }";
	/**
	 * Builds the version by joining the three numeric parts with dots, e.g. major 1, minor 2, tiny
	 * 3 gives "1.2.3", the form stored in InstantiationUnitDefinition.
	 */
	private static final String GET_IUS = "select deploy_unit_name, compname, server_name, major_version||'.'||minor_version||'.'||tiny_version as version from instantiation_units_v "
			+ "where deploy_unit_name = :1";

	private final JdbcTemplate jdbcTemplate;

	public FesaConfigurationDao(DataSource dataSource) {
		// A null DataSource is refused here instead of surfacing on the first query.
		if (dataSource == null) {
			throw new IllegalArgumentException("DataSource can't be null");
		}
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	void insertClassDesign(final String xml, final String username, final String architecture) {
		try {
			// Arguments are bound positionally to the procedure in the order xml, username,
			// architecture; database errors such as ORA codes end up in the wrapped message.
			jdbcTemplate.update("call fesa_class_insertion.insert_class_design(?,?,?)", new Object[] { xml, username, architecture });
		} catch (Exception e) {
			throw wrapException("Could not insert class design", e);
		}
	}

	void insertDeployment(final String xml, final String username, final String architecture) {
		try {
			jdbcTemplate.update("call fesa_deployment_insertion.insert_deployment(?,?,?)", new Object[] { xml, username, architecture });
		} catch (Exception e) {
			throw wrapException("Could not insert deployemnt", e);
		}
	}

	void insertInstantiationUnit(final String xml, final String username) {
		try {
			jdbcTemplate.update("call fesa_instantiation_insertion.insert_instantiation_unit(?,?)", new Object[] { xml, username });
		} catch (Exception e) {
			throw wrapException("Could not insert instantiation unit", e);
		}
	}
	
	/**
	 * Same procedure name as the two-argument overload, with mode passed as a third argument.
	 */
	void insertInstantiationUnit(final String xml, final String username, final String mode) {
		try {
			jdbcTemplate.update("call fesa_instantiation_insertion.insert_instantiation_unit(?,?,?)", new Object[] { xml, username, mode });
		} catch (Exception e) {
			throw wrapException("Could not insert instantiation unit", e);
		}
	}

	String extractInstantiationUnit(final String deployUnitName, final String serverName) {		
					
		try {
			// JdbcTemplate creates the statement with the creator, hands it to the callback and
			// closes statement and connection afterwards.
			return jdbcTemplate.execute(new CallableStatementCreator() {

				@Override
				public CallableStatement createCallableStatement(Connection connection) throws SQLException {
					CallableStatement stmt = connection.prepareCall(EXTRACT_INSTANTIATION);
					stmt.setString(2, deployUnitName);
					stmt.setString(3, serverName);
					// The OUT parameter must be registered as CLOB before execution so getClob(1)
					// can read it afterwards.
					stmt.registerOutParameter(1, Types.CLOB);
					return stmt;
				}
			}, new CallableStatementCallback<String>() {
				@Override
				public String doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {					
					cs.executeUpdate();
					// If the function yields a null CLOB, clobToString fails and this method's
					// catch wraps it again, giving e.g. "Could not extract FESA3
					// instantiation:Could not transform CLOB to String:..."; the error is then
					// logged once per wrapping.
					return clobToString(cs.getClob(1));
				}
			});
		} catch (Exception e) {
			throw wrapException("Could not extract FESA3 instantiation", e);
		}
	}
	
	String extractFesa2Instantiation(final String className, final String classVersion, final String fecName) {				
		try {

			return jdbcTemplate.execute(new CallableStatementCreator() {

				@Override
				public CallableStatement createCallableStatement(Connection connection) throws SQLException {
					// A plain select run through a callable statement; the three placeholders are
					// bound by position 1 to 3.
					CallableStatement stmt = connection.prepareCall("select content from fesa_instantiation where classname = :1 and version = :2 and fecname = :3");
					stmt.setString(1, className);
					stmt.setString(2, classVersion);
					stmt.setString(3, fecName);
					return stmt;
				}
			}, new CallableStatementCallback<String>() {
				@Override
				public String doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {					
					ResultSet rs = cs.executeQuery();
					// Only the first matching row is read. No row returns null, while a row whose
					// content is null fails inside clobToString, so callers can tell a missing row
					// from an empty one.
					if (rs.next()) {
						return clobToString(rs.getClob(1));						
					} 
					return null;
				}
			});

		} catch (Exception e) {
			throw wrapException("Could not extract FESA2 instantiation", e);
		}
	}
	
	String extractFesa2Design(final String className, final String classVersion) {
		try {

			return jdbcTemplate.execute(new CallableStatementCreator() {

				@Override
				public CallableStatement createCallableStatement(Connection connection) throws SQLException {
					CallableStatement stmt = connection.prepareCall(EXTRACT_FESA2_DESIGN);
					// Position 1 is the OUT CLOB; the inputs start at position 2.
					stmt.registerOutParameter(1, Types.CLOB);
					stmt.setString(2, className);
					stmt.setString(3, classVersion);
					return stmt;					
				}
			}, new CallableStatementCallback<String>() {
				@Override
				public String doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {					
					cs.executeUpdate();
					return clobToString(cs.getClob(1));
				}
			});

		} catch (Exception e) {
			throw wrapException("Could not extract FESA2 design", e);
		}
	}

	List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(final String deployUnitName) {
		// Filled by the extractor callback below; with no matching rows the method returns this
		// empty list rather than null.
		final List<InstantiationUnitDefinition> ius = new ArrayList<>();

		try {			
			jdbcTemplate.query(GET_IUS, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement stm) throws SQLException {
					stm.setString(1, deployUnitName);
				}
			}, new ResultSetExtractor<Void>() {

				@Override
				public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
					while (rs.next()) {
						// A row with a null or blank column makes the constructor throw, which
						// aborts the whole query and is wrapped as "Could not extract list of
						// IUs".
						ius.add(new InstantiationUnitDefinition(rs.getString("deploy_unit_name"), rs.getString("compname"), rs.getString("server_name"),
								rs.getString("version")));
					}
					// The extractor produces nothing itself; results go into the captured list, so
					// null is the required Void value.
					return null;
				}
			});			
		} catch (Exception e) {
			throw wrapException("Could not extract list of IUs", e);
		}
		return ius;
	}
	
	String extractInstantiationUnit(InstantiationUnitDefinition definition) {				
		// Only the deployment unit name and server name reach the lookup; the FEC name and version
		// in the definition are not used.
		return extractInstantiationUnit(definition.getDeploymentUnitName(), definition.getServerName());				
	}
	
	
	private String clobToString(Clob data) {
		StringBuilder sb = new StringBuilder();
		try {
			// Reads character by character until read returns -1; a null Clob fails here with a
			// NullPointerException that the catch below wraps.
			BufferedReader br = new BufferedReader(data.getCharacterStream());
			int b;
			while (-1 != (b = br.read())) {
				sb.append((char) b);
			}
			br.close();
		} catch (Exception e) {
			throw wrapException("Could not transform CLOB to String", e);
		}		
		return sb.toString();
	}

	private RuntimeException wrapException(String message, Exception e) {
		// Logs only the message text, not the stack trace; the returned exception keeps the cause,
		// and it is returned rather than thrown so callers write "throw wrapException(...)".
		LOGGER.error(String.format("%s. Caused by: %s", message, e.getMessage()));
		return new RuntimeException(message + ":" + e.getMessage(), e);
	}
}
