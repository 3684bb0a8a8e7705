package cern.configdb.fesa.server.test;

import cern.configdb.fesa.FesaDataManagementService;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URL;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestContextManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * This is a super-class for all tests that are based on the Spring-Framework.
 */
@ContextConfiguration(locations = "/resources/extraction-test-context.xml")
public abstract class BaseTest {

    static {
        // Static initialization (will execute only once for all tests) to make sure the oracle driver can find the
        // correct path to the Oracle installation to read the tnsnames.
        System.setProperty("oracle.net.tns_admin", "/usr/lib/oracle/current/client64/network/admin");
    }

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    protected FesaDataManagementService service;

    private TestContextManager testContextManager;

    @Before
    public final void setUpSpringContext() throws Exception {
        // getClass() is the concrete subclass, so its inherited @ContextConfiguration is read.
        // Subclasses may use another runner, such as Parameterized, so Spring is wired up here by
        // hand.
        this.testContextManager = new TestContextManager(getClass());
        // This fills the @Autowired fields. They stay null until this @Before method has run.
        this.testContextManager.prepareTestInstance(this);
    }

    /**
     * This method return a file reader to a file for a given relative path.
     * @param relativePath Relative path of the file.
     * @return FileReader The FileReader that has the content of the file.
     */
    protected final FileReader getAsFileReader(final String relativePath) {
        // Class.getResource resolves a path without a leading slash under the java/lang package,
        // so callers must pass an absolute path. If the resource is not found, url is null and the
        // next line throws NullPointerException.
        URL url = Object.class.getResource(relativePath);
        try {
            return new FileReader(url.getFile());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the wrapper inside a transaction that is always rolled back.
     * @param wrapper The code to execute.
     */
    public final void executeWrapper(final Wrapper wrapper) {
        TransactionTemplate templateSetRollback = new TransactionTemplate(this.transactionManager);
        templateSetRollback.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(final TransactionStatus status) {
                // Rollback is marked before the wrapper runs, so its database changes are undone
                // even when it completes normally.
                status.setRollbackOnly();
                try {
                    wrapper.execute();
                } catch (Exception e) {
                    // doInTransaction cannot throw checked exceptions. Wrapping rethrows them
                    // unchecked, which rolls back the transaction and fails the test.
                    throw new RuntimeException("Exception in wrapper", e);
                }
                return null;
            }
        });
    }

    /**
     * Lets test code throw checked exceptions inside executeWrapper.
     */
    public interface Wrapper {
        void execute() throws Exception;
    }
}
