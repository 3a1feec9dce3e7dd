/*
 * Describes one plugin of a solution: its identity, version and directories are filled in through
 * package-private setters, and its solution is looked up by name in the object container. Entity
 * XML files are found under the plugin model directory in "got" plus a path for each entity type.
 * They are filtered by the part of the base name before the last dot, which must equal either the
 * plugin name or the solution name. getEntityDocumentMap caches parsed XML per entity type only in
 * Package deployment mode. The model directory must be set before any file lookup, because every
 * lookup builds its path from it.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * 应用插件
 */
public class SolutionPluginDefinition {

    private static Logger log = Logger.getLogger(SolutionPluginDefinition.class);

    private String id;

    private String name;

    private String label;

    private String version;

    private String solutionName;

    private String solutionVersion;

    private List<SolutionPluginLayerDependency> solutionPluginLayerDependencies;

    private SolutionPluginDeploymentMode deploymentMode;

    private String pluginDir;

    private String pluginModelDir;

    private String pluginBinaryDir;

    /**
     * Cache from entity type to a map of entity id to XML text, filled only by
     * getEntityDocumentMap in Package mode and never cleared, so later file changes are not seen
     * in that mode.
     */
    private Map<EntityType, Map<String, String>> entityTypeDocumentMap = new ConcurrentHashMap<>();

    public SolutionPluginDefinition() {
        // Starts empty; addLayerDependency appends, and the getter hands out a read-only view that
        // also shows later additions.
        solutionPluginLayerDependencies = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public String getSolutionName() {
        return solutionName;
    }

    public SolutionDefinition getSolutionDefinition() {
        // Resolved through the container on every call rather than stored, so it follows whatever
        // the manager holds for this name at the time.
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    public List<SolutionPluginLayerDependency> getSolutionPluginLayerDependencies() {
        return Collections.unmodifiableList(solutionPluginLayerDependencies);
    }

    void addLayerDependency(SolutionPluginLayerDependency layerDependency) {
        solutionPluginLayerDependencies.add(layerDependency);
    }

    public String getSolutionPluginClass() {
        // The class name is derived from the plugin name, e.g. name "abc" gives
        // "abc.layers.plg.core.ApplicationPlugin", since getBaseName drops the ".java" extension.
        return String.format("%s.layers.%s.core.%s", name, "plg", FilenameUtils.getBaseName("ApplicationPlugin.java"));
    }

    public String getSolutionPluginDir() {
        return pluginDir;
    }

    void setSolutionPluginDir(String dir) {
        this.pluginDir = dir;
    }

    public String getPluginModelDir() {
        return pluginModelDir;
    }

    public File getPluginResourceDir() {
        // Only builds the path; whether the directory exists is not checked.
        return new File(getPluginModelDir(), "resource");
    }

    void setPluginModelDir(String pluginModelDir) {
        this.pluginModelDir = pluginModelDir;
    }

    public String getPluginBinaryDir() {
        return pluginBinaryDir;
    }

    void setPluginBinaryDir(String pluginBinaryDir) {
        this.pluginBinaryDir = pluginBinaryDir;
    }

    public SolutionPluginDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public File getEntityFile(EntityType entityType, String entityName) {
        // Looks up by base name without extension, e.g. "abc.Customer" for "abc.Customer.xml";
        // returns null when the name is absent or the type directory is missing.
        return getEntityFiles(entityType).get(entityName);
    }

    public File getEntityFile(String entityId) {
        // The entity type is derived from the id itself, so an id that GOTHelper cannot map yields
        // null before any file is read.
        EntityType entityType = GOTHelper.getEntityType(entityId);
        if (entityType == null) {
            return null;
        }
        // Unlike getEntityFiles, this scans every XML file of the type directory without a name
        // filter, parsing each one and matching on the root "id" attribute.
        Optional<File> entityFileOptional = listEntityXmlFiles(entityType).stream()
                .filter(entityFile -> {
                    try {
                        Document document = FileUtils.readFileToDocument(entityFile);
                        return entityId.equals(document.getRootElement().attributeValue("id"));
                    } catch (Exception e) {
                        // A file that cannot be read or parsed counts as a non-match, so one bad
                        // file does not stop the search.
                        return false;
                    }
                })
                .findFirst();

        // Returns the first match in directory listing order, or null if none matches.
        return entityFileOptional.isPresent() ? entityFileOptional.get() : null;
    }

    public Map<String, File> getEntityFiles(EntityType entityType) {
        File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        // A missing directory gives a warning and an empty map rather than an exception.
        if (!entityDir.exists() || !entityDir.isDirectory()) {
            log.warn(String.format("\u3010%s\u3011\u5e94\u7528\u3010%s\u3011\u63d2\u4ef6\u3010%s\u3011\u7c7b\u578b\u5b9e\u4f53\u76ee\u5f55\u4e0d\u5b58\u5728", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }

        // FalseFileFilter for directories means subdirectories are not searched; the suffix match
        // is on "xml" with no dot.
        Map<String, File> entityFileMap = org.apache.commons.io.FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream()
                .filter(xmlFile -> {
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());
                    // Keeps files whose base name, cut at its last dot, equals the plugin name:
                    // "abc.Customer" is kept for plugin "abc", while "abc.sub.Customer" (prefix
                    // "abc.sub") and "Customer" (no dot) are dropped.
                    if (baseName.indexOf(".") != -1 && baseName.substring(0, baseName.lastIndexOf(".")).equals(getName())) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));
        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * Same lookup as getEntityFiles, but the prefix must equal the solution name, so it picks out
     * solution-level entity files stored in this plugin's model directory.
     */
    public Map<String, File> getSolutionEntityFiles(EntityType entityType) {
        File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        if (!entityDir.exists() || !entityDir.isDirectory()) {
            log.warn(String.format("\u3010%s\u3011\u5e94\u7528\u3010%s\u3011\u63d2\u4ef6\u3010%s\u3011\u7c7b\u578b\u5b9e\u4f53\u76ee\u5f55\u4e0d\u5b58\u5728", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }

        Map<String, File> entityFileMap = org.apache.commons.io.FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream()
                .filter(xmlFile -> {
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());
                    if (baseName.indexOf(".") != -1 && baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));
        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * Returns entity id to serialized XML for this plugin's entities of the given type; in Package
     * mode the result is built once and then reused, otherwise the files are reread on every call.
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        if (deploymentMode == SolutionPluginDeploymentMode.Package) {
            if (entityTypeDocumentMap.get(entityType) == null) {
                // Double-checked fill: the first get avoids locking once cached, and the second,
                // under the lock, stops two threads from building the same type twice.
                synchronized (entityTypeDocumentMap) {
                    if (entityTypeDocumentMap.get(entityType) == null) {
                        Map<String, String> documentMap = new LinkedHashMap<>();
                        getEntityFiles(entityType).values().forEach(entityFile -> {
                            Document document = FileUtils.readFileToDocument(entityFile);
                            String entityId = document.getRootElement().attributeValue("id");
                            if (StringUtils.isNotBlank(entityId)) {
                                // The id is checked as well as the file name: a file
                                // "abc.Customer.xml" whose id is "other.Customer" is skipped for
                                // plugin "abc", as is one with a blank id.
                                if (entityId.indexOf(".") != -1 && entityId.substring(0, entityId.lastIndexOf(".")).equals(getName())) {
                                    documentMap.put(document.getRootElement().attributeValue("id"), document.asXML());
                                }
                            }
                        });
                        // An empty result is cached too, so a type with no files is not rescanned
                        // and its missing-directory warning is logged only once.
                        entityTypeDocumentMap.put(entityType, documentMap);
                    }
                }
            }
            // Read-only view of the cached map, so callers cannot change the shared cache.
            return Collections.unmodifiableMap(entityTypeDocumentMap.get(entityType));

        } else {
            // Non-Package modes rebuild from disk each time, so edited files show up at once, at
            // the cost of parsing on every call.
            Map<String, String> entityDocumentMap = new HashMap<>();
            getEntityFiles(entityType).values().forEach(entityFile -> {
                Document document = FileUtils.readFileToDocument(entityFile);
                String entityId = document.getRootElement().attributeValue("id");
                if (StringUtils.isNotBlank(entityId)) {
                    if (entityId.indexOf(".") != -1 && entityId.substring(0, entityId.lastIndexOf(".")).equals(getName())) {
                        entityDocumentMap.put(entityId, document.asXML());
                    }
                }
            });
            return Collections.unmodifiableMap(entityDocumentMap);
        }
    }

    /**
     * Parses every solution-prefixed file and keys it by its root "id" attribute, with no id check
     * and no caching. A parse failure is not caught here, and two files with the same id make
     * toMap throw IllegalStateException.
     */
    public Map<String, String> getSolutionEntityDocuments(EntityType entityType) {
        File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        if (!entityDir.exists() || !entityDir.isDirectory()) {
            log.warn(String.format("\u3010%s\u3011\u5e94\u7528\u3010%s\u3011\u63d2\u4ef6\u3010%s\u3011\u7c7b\u578b\u5b9e\u4f53\u76ee\u5f55\u4e0d\u5b58\u5728", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }
        Map<String, String> docs = org.apache.commons.io.FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream()
                .filter(xmlFile -> {
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());
                    if (baseName.indexOf(".") != -1
                            && baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
                        return true;
                    }
                    return false;
                })
                .map(xmlFile -> FileUtils.readFileToDocument(xmlFile))
                .collect(Collectors.toMap(doc -> doc.getRootElement().attributeValue("id"), doc -> doc.asXML()));
        return Collections.unmodifiableMap(docs);
    }

    /**
     * Lists all XML files directly in the type directory with no name filter and no existence
     * check, and returns them in a new modifiable list.
     */
    public List<File> listEntityXmlFiles(EntityType entityType) {
        File gotDir = new File(getPluginModelDir(), "got");
        String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
        List<File> entityFiles = new ArrayList<>();
        entityFiles.addAll(org.apache.commons.io.FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
        return entityFiles;
    }
}
