/*
 * Keeps one SolutionDefinition per solution name in a ConcurrentHashMap, so adding and reading
 * from different threads needs no locking.
 */
package dravedor.erp.framework.core.solution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用定义管理，按应用名称持有应用
 */
public class SolutionDefinitionManager {

    private Map<String, SolutionDefinition> solutionMap = new ConcurrentHashMap<>();

    /**
     * Returns null for an unknown name.
     */
    public SolutionDefinition getSolution(String solutionName) {
        return solutionMap.get(solutionName);
    }

    public void addSolution(SolutionDefinition solutionDefinition) {
        // A second definition with the same name replaces the first. A null name throws
        // NullPointerException, because ConcurrentHashMap accepts no null keys.
        solutionMap.put(solutionDefinition.getName(), solutionDefinition);
    }
}
