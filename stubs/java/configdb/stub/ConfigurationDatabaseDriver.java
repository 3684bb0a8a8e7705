package configdb.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle configuration database's JDBC driver: a URL
 * "jdbc:configdb-stub:&lt;rest&gt;" opens the embedded H2 database "jdbc:h2:&lt;rest&gt;" and
 * turns the Oracle SQL of each prepared statement into H2's: the PL/SQL block
 * "begin :1 := pkg.f(:2,:3); end;" into "{? = call pkg.f(?,?)}" and the binds :1, :2... into ?.
 */
public class ConfigurationDatabaseDriver implements Driver {

	private static final String PREFIX = "jdbc:configdb-stub:";
	private static final Pattern FUNCTION_BLOCK = Pattern.compile("(?is)\\s*begin\\s+:\\d+\\s*:=\\s*([\\w.]+\\s*\\(.*\\))\\s*;\\s*end\\s*;\\s*");

	static {
		try {
			DriverManager.registerDriver(new ConfigurationDatabaseDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @param sql Oracle SQL
	 * @return the same statement in H2's SQL
	 */
	static String translate(String sql) {
		Matcher block = FUNCTION_BLOCK.matcher(sql);
		if (block.matches()) {
			sql = "{? = call " + block.group(1) + "}";
		}
		return sql.replaceAll(":\\d+", "?");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection connection = org.h2.Driver.load().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("prepare") && args[0] instanceof String) {
				args[0] = translate((String) args[0]);
			}
			try {
				return method.invoke(connection, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
