package cern.configdb.fesa;

import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.util.List;

/**
 * Remote API storing FESA class designs, deploy units and instantiation units in the configuration
 * database and extracting them again. Failures arrive as RuntimeException carrying the database
 * error, e.g. ORA-20104.
 */
public interface FesaDataManagementService {

	/**
	 * Inserts a class design.
	 * 
	 * @param xml class design XML
	 * @param username user storing the design
	 * @param architecture target architecture, e.g. x86_64
	 */
	void insertClassDesign(String xml, String username, String architecture);

	/**
	 * Inserts a deploy unit; the classes it deploys must be stored for the same architecture.
	 * 
	 * @param xml deploy unit XML
	 * @param username user storing the deploy unit
	 * @param architecture target architecture
	 */
	void insertDeployment(String xml, String username, String architecture);

	/**
	 * Inserts an instantiation unit of a stored deploy unit.
	 * 
	 * @param xml instantiation unit XML
	 * @param username user storing the unit
	 */
	void insertInstantiationUnit(String xml, String username);

	/**
	 * Inserts an instantiation unit of a stored deploy unit in the given mode.
	 * 
	 * @param xml instantiation unit XML
	 * @param username user storing the unit
	 * @param mode insertion mode
	 */
	void insertInstantiationUnit(String xml, String username, String mode);

	/**
	 * Extracts an instantiation unit.
	 * 
	 * @param deployUnitName deploy unit name
	 * @param serverName server name
	 * @return instantiation unit XML
	 */
	String extractInstantiationUnit(String deployUnitName, String serverName);

	/**
	 * Extracts a FESA2 instantiation.
	 * 
	 * @param className class name
	 * @param classVersion class version
	 * @param fecName FEC name
	 * @return instantiation XML, or null when none is stored
	 */
	String extractFesa2Instantiation(String className, String classVersion, String fecName);

	/**
	 * Extracts a class design in FESA2 form.
	 * 
	 * @param className class name
	 * @param classVersion class version
	 * @return class design XML
	 */
	String extractFesa2Design(String className, String classVersion);

	/**
	 * Lists the instantiation units of a deploy unit.
	 * 
	 * @param deployUnitName deploy unit name
	 * @return definitions, empty when none is stored
	 */
	List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(String deployUnitName);

	/**
	 * Extracts the instantiation unit of a definition.
	 * 
	 * @param definition definition as listed by getInstantiationUnitDefinitions
	 * @return instantiation unit XML
	 */
	String extractInstantiationUnit(InstantiationUnitDefinition definition);
}
