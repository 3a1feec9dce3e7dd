/*
 * Turns a plugin folder's plugin.xml into a SolutionPluginDefinition. It copies the root element's
 * attributes, adds one layer dependency per dependency child, and derives the folder paths from
 * pluginDir.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Element;

/**
 * 从插件目录的plugin.xml加载插件定义
 */
public class SolutionPluginDefinitionLoader {

    /**
     * Model files sit under &lt;pluginDir&gt;/model and binaries under &lt;pluginDir&gt;/bin. Without a
     * deploymentMode attribute the plugin is in Development mode.
     */
    public static SolutionPluginDefinition load(File pluginDir) {
        // FileUtils turns a missing or malformed plugin.xml into an ERPException. The tests check
        // this by loading the model folder, which has no plugin.xml.
        Element root = FileUtils.readFileToDocument(new File(pluginDir, "plugin.xml")).getRootElement();
        SolutionPluginDefinition definition = new SolutionPluginDefinition();
        definition.setId(root.attributeValue("id"));
        definition.setName(root.attributeValue("name"));
        definition.setLabel(root.attributeValue("label"));
        definition.setVersion(root.attributeValue("version"));
        definition.setSolutionName(root.attributeValue("solution"));
        definition.setSolutionVersion(root.attributeValue("solutionVersion"));
        String deploymentMode = root.attributeValue("deploymentMode");
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. For
        // example, "Package" loads, while "package" fails.
        definition.setDeploymentMode(deploymentMode == null ? SolutionPluginDeploymentMode.Development : SolutionPluginDeploymentMode.valueOf(deploymentMode));
        // Dependencies are added in document order. A missing plugin or layer attribute becomes
        // null.
        for (Element dependency : root.elements("dependency")) {
            definition.addLayerDependency(new SolutionPluginLayerDependency(dependency.attributeValue("plugin"), dependency.attributeValue("layer")));
        }
        // These paths are only built from pluginDir, never checked. A plugin with no bin folder
        // still gets a bin path.
        definition.setSolutionPluginDir(pluginDir.getPath());
        definition.setPluginModelDir(new File(pluginDir, "model").getPath());
        definition.setPluginBinaryDir(new File(pluginDir, "bin").getPath());
        return definition;
    }
}
