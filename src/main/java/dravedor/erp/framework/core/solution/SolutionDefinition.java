/*
 * Holds the name and version of a solution. The example builds one from a plugin's solution and
 * solutionVersion attributes.
 */
package dravedor.erp.framework.core.solution;

/**
 * 应用定义
 */
public class SolutionDefinition {

    private final String name;

    private final String version;

    public SolutionDefinition(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
