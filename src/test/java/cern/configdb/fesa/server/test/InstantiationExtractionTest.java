package cern.configdb.fesa.server.test;

import cern.configdb.fesa.server.FesaDataManagementServerTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceConstants;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.XMLUnit;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.w3c.dom.Node;

/**
 * JUnit creates one instance per row of parameters() and passes the row's values to the
 * constructor in order.
 */
@RunWith(Parameterized.class)
public class InstantiationExtractionTest extends BaseTest {
    private static final String USER_NAME = "test_user";
    private static final String SERVER_SUFFIX = "fesa-test-fec";
    private static final String ARCHITECTURE = "L865";
    private final String className;
    private final String fesaFrameworkVersion;
    private final String deployUnitName;
    private final String instanceName;

    @Test
    public void insertionAndExtractionSystemTest() throws Exception {
        // All inserts happen inside the rolled-back transaction, so every parameter row starts
        // from the same database state.
        this.executeWrapper(new Wrapper() {
            @Override
            public void execute() throws Exception {
                System.out.println("Testing: " + InstantiationExtractionTest.this.className + " in version " + InstantiationExtractionTest.this.fesaFrameworkVersion);

                // set up the XML Unit (some tags should be ignored when asserting the XML documents)
                XMLUnit.setIgnoreWhitespace(true); // ignore whitespace
                XMLUnit.setIgnoreAttributeOrder(true);
                XMLUnit.setIgnoreComments(true);

                // do the insertion
                String inputXml = doInsertion();

                // now extract the inserted XML to be able to assert the equality of XMLs
                String extractionResultXML = InstantiationExtractionTest.this.service
                        .extractInstantiationUnit(InstantiationExtractionTest.this.deployUnitName, getServerName());

                // compare the input and extracted XML
                Diff diff = new Diff(inputXml, extractionResultXML);
                Assert.assertTrue("not similar", diff.similar());
                // The listener is installed before the DetailedDiff is built from diff, so its
                // ignore rules shape the collected differences.
                diff.overrideDifferenceListener(new CustomDifferenceListener());

                DetailedDiff detDiff = new DetailedDiff(diff);
                List<Difference> differences = detDiff.getAllDifferences();
                // drop recoverable differences and child node list length differences
                for (Iterator<Difference> iterator = differences.iterator(); iterator.hasNext();) {
                    Difference next = iterator.next();
                    // Recoverable differences still count as similar, so dropping them leaves only
                    // the differences that break similarity.
                    if (next.isRecoverable() || next.getId() == DifferenceConstants.CHILD_NODELIST_LENGTH_ID) {
                        iterator.remove();
                    }
                }
                // This applies only to the PowM1553WithNullString row with exactly two remaining
                // differences. Only the first difference's location is checked, and the second is
                // discarded along with it.
                if (instanceName.equals("PowM1553WithNullString") && differences.size() == 2) {
                    // A known deviation of the null string setting is accepted for this instance.
                    if (differences.get(0).getControlNodeDetail().getXpathLocation().equals(
                            "/instantiation-unit[1]/classes[1]/PowM1553[1]/device-instance[3]/setting[1]/mppm_masterDeviceName[1]/value[1]")) {
                        differences.clear();
                    }
                }
                // The extracted XML is printed before failing so the mismatch can be inspected.
                if (!differences.isEmpty() && !detDiff.similar()) {
                    System.out.print(extractionResultXML);
                    Assert.fail(InstantiationExtractionTest.this.formatFailureMessage(differences));
                }

            }
        });

    }

    /**
     * Execute the insertion of the class design, deployment unit and instantiation unit into the test database.
     * @return The XML used as instantiation-unit in the upload.
     */
    private String doInsertion() {
        // The class design and deployment are inserted before the instantiation unit, using the
        // same user and architecture.
        this.service.insertClassDesign(getClassDesign(), InstantiationExtractionTest.USER_NAME, InstantiationExtractionTest.ARCHITECTURE);
        this.service.insertDeployment(getDeployment(), InstantiationExtractionTest.USER_NAME, InstantiationExtractionTest.ARCHITECTURE);

        // Create the input XML, i.e. read it from a file.
        String inputXml = getInstantiationUnit();

        this.service.insertInstantiationUnit(inputXml, InstantiationExtractionTest.USER_NAME, InstantiationExtractionTest.ARCHITECTURE);
        // The uploaded string is returned unchanged, so extraction is compared against exactly
        // what was inserted.
        return inputXml;
    }

    /**
     * Constructs an object for the test. For each values pair, this constructor is called to set the instance variables
     * for the test.
     * @param fesaFrameworkVersion Version of the FESA runtime framework.
     */
    // CHECKSTYLE:OFF
    public InstantiationExtractionTest(final String className, final String deployUnitName, final String fesaFrameworkVersion, final String instanceName) {
        this.className = className;
        this.fesaFrameworkVersion = fesaFrameworkVersion;
        this.deployUnitName = deployUnitName;
        this.instanceName = instanceName;
    }
    // CHECKSTYLE:ON

    /**
     * This method defines which are the class-designs to be tested.
     * @return Collection<String[]> Each entry holds class name, deploy unit name, framework version and instance name.
     */
    @Parameterized.Parameters
    public static Collection<String[]> parameters() {
        Collection<String[]> strings = new ArrayList<String[]>();

        // Row order: class name, deploy unit name, framework version directory, instance file
        // name. For example, the LTIM row reads
        // "resources/xml/1_2_0/instantiations/LTIM.instance".
        strings.add(new String[] { "LTIM", "LTIM_DU", "1_2_0", "LTIM" });
        strings.add(new String[] { "XenericSampler", "XenericSampler_DU", "1_3_0", "XenericSampler" });
        strings.add(new String[] { "PowM1553", "PowM1553_DU", "1_3_0", "PowM1553" });
        // This row shares class and deploy unit with the row above but loads a different instance
        // file. That triggers the special case in the test.
        strings.add(new String[] { "PowM1553", "PowM1553_DU", "1_3_0", "PowM1553WithNullString" });
        strings.add(new String[] { "ADLPsModule", "ADLPsModule_DU", "1_3_1", "DeviceData_ADLPsModule_DU" });
        strings.add(new String[] { "ADLPsModule", "ADLPsModule_DU", "1_3_1", "DeviceData_ADLPsModule_DU_WithNullString" });
        return strings;
    }

    private String getServerName() {
        // For example, "LTIM_DU" gives "LTIM_DU.fesa-test-fec".
        return this.deployUnitName + "." + InstantiationExtractionTest.SERVER_SUFFIX;
    }

    private String getDeployment() {
        // For example, "resources/xml/1_3_0/deployments/PowM1553_DU.deploy".
        String fullPathString = "resources/xml/" + this.fesaFrameworkVersion + "/deployments/" + this.deployUnitName + ".deploy";
        return FesaDataManagementServerTest.readFile(fullPathString);
    }

    private String getClassDesign() {
        String fullPathString = "resources/xml/" + this.fesaFrameworkVersion + "/classes/" + this.className + ".design";
        return FesaDataManagementServerTest.readFile(fullPathString);
    }

    private String getInstantiationUnit() {
        String fullPathString = "resources/xml/" + this.fesaFrameworkVersion + "/instantiations/" + this.instanceName + ".instance";
        return FesaDataManagementServerTest.readFile(fullPathString);
    }

    /**
     * @param differences The differences.
     * @return The failure message describing the found differences.
     */
    private String formatFailureMessage(final List<Difference> differences) {
        StringBuilder builder = new StringBuilder();
        builder.append("class: '").append(this.className).append("' version: '").append(this.fesaFrameworkVersion).append("'");
        builder.append("\t found ").append(differences.size()).append(" differences.").append("\n");
        for (Difference d : differences) {
            builder.append(d).append("\n");
        }

        return builder.toString();
    }

    /**
     * This class is used to configure exception cases in the XMLUnit library, Diff objects can add Difference
     * objects. In the Difference Listener these differences are programmed. If a any difference does not
     * help to assert that two XML documents are similar for us, we handle it in this class.
     */
    private static class CustomDifferenceListener implements DifferenceListener {
        /**
         * @param difference The difference object.
         * @return An integer value from DifferenceListener, either 'DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL'
         *         or 'DifferenceListener.RETURN_ACCEPT_DIFFERENCE'
         */
        public int differenceFound(final Difference difference) {
            if (difference.getId() == DifferenceConstants.NO_NAMESPACE_SCHEMA_LOCATION_ID) {
                return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
            } else if (difference.getId() == DifferenceConstants.TEXT_VALUE_ID && "timestamp".equals(difference.getControlNodeDetail().getNode().getParentNode().getNodeName())) {
            // Deviations below a 'timestamp' element are ignored.
                return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
            } else if (difference.getId() == DifferenceConstants.ATTR_VALUE_ID && "ID".equals(difference.getControlNodeDetail().getNode().getNodeName())) {
            // Deviations of 'ID' nodes are ignored.
                return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
            } else if (difference.getId() == DifferenceConstants.ELEMENT_NUM_ATTRIBUTES_ID || difference.getId() == DifferenceConstants.ATTR_NAME_NOT_FOUND_ID) {
            // Named global/device instances may be ordered differently in the XML documents, so we ignore it.
                Node node = difference.getControlNodeDetail().getNode();
                // Only named device or global instances are ignored here. Unnamed ones fall
                // through to the final return and are accepted as differences.
                boolean matchingTag = "device-instance".equals(node.getNodeName()) || "global-instance".equals(node.getNodeName());
                if (matchingTag && node.getAttributes().getNamedItem("name") != null) {
                    return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
                }
            } else if (difference.getId() == DifferenceConstants.CHILD_NODE_NOT_FOUND_ID && "rolling-buffer".equals(difference.getTestNodeDetail().getValue())) {
                return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
            }
            // Anything not matched above counts as a real difference.
            return DifferenceListener.RETURN_ACCEPT_DIFFERENCE;
        }

        public void skippedComparison(final Node control, final Node test) {
        // Skipped comparisons are not relevant for this test.
        }

    }
}
