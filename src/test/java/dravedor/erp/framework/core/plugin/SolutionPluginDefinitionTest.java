/*
 * Tests plugin loading against a temporary plugin folder. Five model entity files are written
 * before each test, and load writes plugin.xml with or without a deploymentMode attribute. The
 * Spring context from FrameworkTestConfig is started, so ObjectContainer is available to lookups
 * such as getSolutionDefinition. The tests cover the loaded attributes, the derived paths, which
 * entity files and documents belong to the sales plugin versus the erp solution, finding a file by
 * entity id, and whether documents are kept or read again in each deployment mode.
 */
package dravedor.erp.framework.core.plugin;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.framework.FrameworkTestConfig;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The Spring extension starts the context, which sets ObjectContainer's static context before any
 * test runs.
 */
@SpringJUnitConfig(FrameworkTestConfig.class)
class SolutionPluginDefinitionTest {

    /**
     * JUnit makes a new, empty folder for each test, so files written in one test do not carry
     * over to the next.
     */
    @TempDir
    File pluginDir;

    @BeforeEach
    void writeModelFiles() throws IOException {
        // sales.OrderForm is a plugin file whose name matches its id.
        writeEntity("form", "sales.OrderForm", "sales.OrderForm", "v1");
        // The file name sales.Legacy differs from the id inside it, sales.ext.LegacyForm.
        writeEntity("form", "sales.Legacy", "sales.ext.LegacyForm", "v1");
        // A Form that belongs to the erp solution.
        writeEntity("form", "erp.BaseForm", "erp.BaseForm", "v1");
        // A Form of another plugin, used to test lookup by id.
        writeEntity("form", "other.ItemForm", "other.ItemForm", "v1");
        // The only View, written to the view folder.
        writeEntity("view", "sales.OrderListView", "sales.OrderListView", "v1");
    }

    private void writeEntity(String typePath, String fileName, String id, String label) throws IOException {
        write("model/got/" + typePath + "/" + fileName + ".xml", "<entity id=\"" + id + "\" label=\"" + label + "\"/>");
    }

    private void write(String path, String content) throws IOException {
        // This is commons-io's FileUtils, not the framework's. It creates missing parent folders,
        // such as model/got/form.
        FileUtils.writeStringToFile(new File(pluginDir, path), content, StandardCharsets.UTF_8);
    }

    private SolutionPluginDefinition load(String modeAttribute) throws IOException {
        // Rewrites plugin.xml on every call. modeAttribute goes inside the root tag, so it must be
        // empty or start with a space.
        write("plugin.xml", "<plugin id=\"erp.sales\" name=\"sales\" label=\"Sales\" version=\"1.0\" solution=\"erp\" solutionVersion=\"2.0\""
                + modeAttribute + "><dependency plugin=\"base\" layer=\"plg\"/></plugin>");
        return SolutionPluginDefinitionLoader.load(pluginDir);
    }

    @Test
    void loaderFillsEveryPropertyFromPluginXml() throws IOException {
        SolutionPluginDefinition plugin = load(" deploymentMode=\"Package\"");
        assertEquals("erp.sales", plugin.getId());
        assertEquals("sales", plugin.getName());
        assertEquals("Sales", plugin.getLabel());
        assertEquals("1.0", plugin.getVersion());
        assertEquals("erp", plugin.getSolutionName());
        assertEquals("2.0", plugin.getSolutionVersion());
        assertEquals(SolutionPluginDeploymentMode.Package, plugin.getDeploymentMode());
        assertEquals("base", plugin.getSolutionPluginLayerDependencies().get(0).getPluginName());
        assertEquals("plg", plugin.getSolutionPluginLayerDependencies().get(0).getLayerName());
        assertEquals(pluginDir.getPath(), plugin.getSolutionPluginDir());
        assertEquals(new File(pluginDir, "model").getPath(), plugin.getPluginModelDir());
        assertEquals(new File(pluginDir, "bin").getPath(), plugin.getPluginBinaryDir());

        // The same folder is loaded again with no attribute, and the mode falls back to
        // Development.
        assertEquals(SolutionPluginDeploymentMode.Development, load("").getDeploymentMode());
        // The model folder has no plugin.xml, so FileUtils throws ERPException.
        assertThrows(ERPException.class, () -> SolutionPluginDefinitionLoader.load(new File(pluginDir, "model")));
    }

    @Test
    void pluginClassAndResourceDir() throws IOException {
        SolutionPluginDefinition plugin = load("");
        // The class name expected for the plugin named sales.
        assertEquals("sales.layers.plg.core.ApplicationPlugin", plugin.getSolutionPluginClass());
        assertEquals(new File(pluginDir, "model/resource"), plugin.getPluginResourceDir());
    }

    @Test
    void entityFilesByTypeAndNameKeepOnlyThePluginsFiles() throws IOException {
        SolutionPluginDefinition plugin = load("");
        // Files are keyed by file name, not by id. Only the names prefixed sales. are expected, so
        // sales.Legacy counts while erp.BaseForm and other.ItemForm do not.
        assertEquals(Set.of("sales.OrderForm", "sales.Legacy"), plugin.getEntityFiles(EntityType.Form).keySet());
        assertEquals(new File(pluginDir, "model/got/form/sales.OrderForm.xml"), plugin.getEntityFile(EntityType.Form, "sales.OrderForm"));
        // With no report folder, the result is an empty map rather than null.
        assertTrue(plugin.getEntityFiles(EntityType.Report).isEmpty());
    }

    @Test
    void entityFileByIdSearchesEveryFileOfItsType() throws IOException {
        SolutionPluginDefinition plugin = load("");
        // Lookup by id also finds the other plugin's file.
        assertEquals(new File(pluginDir, "model/got/form/other.ItemForm.xml"), plugin.getEntityFile("other.ItemForm"));
        assertEquals(new File(pluginDir, "model/got/view/sales.OrderListView.xml"), plugin.getEntityFile("sales.OrderListView"));
        // sales.Order ends in no entity kind, so null is expected.
        assertNull(plugin.getEntityFile("sales.Order"));
        // sales.OrderReport is a Report, but no report file exists, so null is expected.
        assertNull(plugin.getEntityFile("sales.OrderReport"));
    }

    @Test
    void entityDocumentsAreKeptInPackageModeAndReadAgainInDevelopmentMode() throws IOException {
        SolutionPluginDefinition packagePlugin = load(" deploymentMode=\"Package\"");
        // Loading again rewrites plugin.xml without the attribute. The already-loaded Package
        // instance is not affected.
        SolutionPluginDefinition developmentPlugin = load("");
        // Reading both maps before the rewrite lets each instance take in version v1 first. Unlike
        // getEntityFiles, sales.Legacy is not expected here.
        assertEquals(Set.of("sales.OrderForm"), packagePlugin.getEntityDocumentMap(EntityType.Form).keySet());
        assertEquals(Set.of("sales.OrderForm"), developmentPlugin.getEntityDocumentMap(EntityType.Form).keySet());

        // Overwrites the file on disk with label v2.
        writeEntity("form", "sales.OrderForm", "sales.OrderForm", "v2");
        // The Package instance still returns the v1 text it already read, while the Development
        // instance reads the file again and sees v2.
        assertTrue(packagePlugin.getEntityDocumentMap(EntityType.Form).get("sales.OrderForm").contains("v1"));
        assertTrue(developmentPlugin.getEntityDocumentMap(EntityType.Form).get("sales.OrderForm").contains("v2"));
    }

    @Test
    void solutionEntityFilesAndDocumentsKeepTheSolutionsFiles() throws IOException {
        SolutionPluginDefinition plugin = load("");
        // Only files named after the solution, erp, are expected here.
        assertEquals(Set.of("erp.BaseForm"), plugin.getSolutionEntityFiles(EntityType.Form).keySet());
        assertTrue(plugin.getSolutionEntityDocuments(EntityType.Form).get("erp.BaseForm").contains("id=\"erp.BaseForm\""));
        assertTrue(plugin.getSolutionEntityDocuments(EntityType.Report).isEmpty());
    }

    @Test
    void listEntityXmlFilesListsEveryFileOfTheType() throws IOException {
        // All four form files are counted, whichever plugin or solution they belong to.
        assertEquals(4, load("").listEntityXmlFiles(EntityType.Form).size());
    }

    @Test
    void solutionDefinitionComesFromTheContainer() throws IOException {
        // The manager is a bean shared by the whole context, so this definition stays registered
        // for the tests that run after this one.
        ObjectContainer.getInstance(SolutionDefinitionManager.class).addSolution(new SolutionDefinition("erp", "2.0"));
        // The plugin.xml written by load names solution erp, so the lookup should find version
        // 2.0.
        assertEquals("2.0", load("").getSolutionDefinition().getVersion());
    }
}
