/*
 * Implements the service interface by forwarding each call unchanged to the single
 * FesaConfigurationDao given at construction. The only logic added is rejecting a null DAO and a
 * null definition argument. DAO failures pass through as the DAO's RuntimeExceptions with their
 * combined messages. Sharing the DAO's package is what allows calls to its package-private
 * methods.
 */
package cern.configdb.fesa.server;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.util.List;

/**
 * Implementation of FesaDataManagementService interface using {@link FesaConfigurationDao}.
 */
public class FesaDataManagementServiceImpl implements FesaDataManagementService {

	/**
	 * DAO implementing JDBC logic of method execution.
	 */
	private final FesaConfigurationDao dao;

	/**
	 * Constructor taking dao as parameter;
	 * 
	 * @param dao
	 */
	public FesaDataManagementServiceImpl(FesaConfigurationDao dao) {
		// Checked once here so every later forwarding call can use the DAO without a null check.
		if (dao == null) {
			throw new IllegalArgumentException("FesaConfigurationDao can't be null");
		}
		this.dao = dao;
	}

	@Override
	public void insertClassDesign(String xml, String username, String architecture) {
		dao.insertClassDesign(xml, username, architecture);
	}

	@Override
	public void insertDeployment(String xml, String username, String architecture) {
		dao.insertDeployment(xml, username, architecture);
	}

	@Override
	public void insertInstantiationUnit(String xml, String username) {
		dao.insertInstantiationUnit(xml, username);
	}
	
	@Override
	public void insertInstantiationUnit(String xml, String username, String mode) {
		// Mode overload: the mode string is passed through as the third procedure argument.
		dao.insertInstantiationUnit(xml, username, mode);
	}

	@Override
	public String extractInstantiationUnit(String deployUnitName, String serverName) {
		return dao.extractInstantiationUnit(deployUnitName, serverName);
	}
	
	@Override
	public String extractFesa2Instantiation(String className, String classVersion, String fecName) {
		return dao.extractFesa2Instantiation(className, classVersion, fecName);
	}
	
	@Override
	public String extractFesa2Design(String className, String classVersion) {
		return dao.extractFesa2Design(className, classVersion);
	}		
	
	@Override
	public List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(String deployUnitName) {
		return dao.getInstantiationUnitDefinitions(deployUnitName);
	}

	@Override
	public String extractInstantiationUnit(InstantiationUnitDefinition definition) {
		// Without this check the DAO would dereference the definition and fail with a
		// NullPointerException instead of a clear IllegalArgumentException.
		if(definition == null) {
			throw new IllegalArgumentException("InstantiationUnitDefinition can't be null");
		}
		return dao.extractInstantiationUnit(definition);

	}
}
