/*
 * Holds the plugin name and layer name from one dependency element in plugin.xml. Either one is
 * null when its attribute is missing.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 插件对另一插件某一层的依赖
 */
public class SolutionPluginLayerDependency {

    private final String pluginName;

    private final String layerName;

    public SolutionPluginLayerDependency(String pluginName, String layerName) {
        this.pluginName = pluginName;
        this.layerName = layerName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getLayerName() {
        return layerName;
    }
}
