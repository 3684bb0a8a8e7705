/*
 * Immutable, serializable value naming one instantiation unit by four strings: deployment unit
 * name, FEC name, server name and deployment unit version. The constructor rejects any null or
 * blank argument, so every built instance carries four non-blank values. Equality and hashing use
 * all four fields, so two instances made from the same strings are interchangeable in lists and
 * maps, as the tests rely on when comparing query results with expected lists.
 */
package cern.configdb.fesa.domain;

import java.io.Serializable;

/**
 * POJO class representing definition of Instantiation Unit.
 */
public class InstantiationUnitDefinition implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized under the old id unreadable.
	 */
	private static final long serialVersionUID = -5546592037383094855L;

	private final String deploymentUnitName;
	private final String fecName;
	private final String serverName;
	private final String deploymentUnitVersion;

	public InstantiationUnitDefinition(final String deploymentUnitName, final String fecName, final String serverName, final String deploymentUnitVersion) {
		// Checks run in argument order and stop at the first failure, e.g. a fecName of "  "
		// throws "Argument fecName can't be empty" even if later arguments are bad too.
		assertArgument(deploymentUnitName, "deploymentUnitName");
		assertArgument(fecName, "fecName");
		assertArgument(serverName, "serverName");
		assertArgument(deploymentUnitVersion, "deploymentUnitVersion");
		this.deploymentUnitName = deploymentUnitName;
		this.fecName = fecName;
		this.serverName = serverName;
		this.deploymentUnitVersion = deploymentUnitVersion;
	}

	private void assertArgument(String arg, String name) {
		// Trimming first means whitespace-only strings are rejected as well as null and "".
		if (arg == null || arg.trim().length() == 0) {
			throw new IllegalArgumentException("Argument " + name + " can't be empty");
		}
	}

	/**
	 * @return the fecName
	 */
	public String getFecName() {
		return fecName;
	}
	
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * @return the deploymentUnitVersion
	 */
	public String getDeploymentUnitVersion() {
		return deploymentUnitVersion;
	}

	/**
	 * @return the deploymentUnitName
	 */
	public String getDeploymentUnitName() {
		return deploymentUnitName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists all four fields, so log output shows exactly what equals compares.
		return "InstantiationUnitDefinition [deploymentUnitName=" + deploymentUnitName + ", fecName=" + fecName + ", serverName=" + serverName + ", deploymentUnitVersion=" + deploymentUnitVersion
				+ "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are combined in the same order equals checks them (name, version, FEC, server),
		// keeping hashCode consistent with equals.
		result = prime * result + ((deploymentUnitName == null) ? 0 : deploymentUnitName.hashCode());
		result = prime * result + ((deploymentUnitVersion == null) ? 0 : deploymentUnitVersion.hashCode());
		result = prime * result + ((fecName == null) ? 0 : fecName.hashCode());
		result = prime * result + ((serverName == null) ? 0 : serverName.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes means an instance of a subclass never equals a plain
		// InstantiationUnitDefinition, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		InstantiationUnitDefinition other = (InstantiationUnitDefinition) obj;
		if (deploymentUnitName == null) {
			if (other.deploymentUnitName != null)
				return false;
		} else if (!deploymentUnitName.equals(other.deploymentUnitName))
			return false;
		if (deploymentUnitVersion == null) {
			if (other.deploymentUnitVersion != null)
				return false;
		} else if (!deploymentUnitVersion.equals(other.deploymentUnitVersion))
			return false;
		if (fecName == null) {
			if (other.fecName != null)
				return false;
		} else if (!fecName.equals(other.fecName))
			return false;
		if (serverName == null) {
			if (other.serverName != null)
				return false;
		} else if (!serverName.equals(other.serverName))
			return false;
		return true;
	}

}
