package cern.configdb.fesa.server.test;

import cern.configdb.fesa.server.FesaDataManagementServerTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * This class is a test suite that runs the complete suite of test cases.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ FesaDataManagementServerTest.class })
public class CompleteSuite {
}
