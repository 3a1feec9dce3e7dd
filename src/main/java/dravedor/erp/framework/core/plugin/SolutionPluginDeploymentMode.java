/*
 * Names must match plugin.xml's deploymentMode exactly. When the attribute is absent, the mode is
 * Development.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 插件部署模式
 */
public enum SolutionPluginDeploymentMode {
    Development,
    Package
}
