package org.talend.transform.runtime.common;

/**
 * Interface for accessing various name representations of a Talend resource
 * needed to access resources stored in a GIT repository or an OSGI Bundle.
 * This data structure is used in a variety of resource-dependent Commands
 * in this package and specific resource types subtyping this interface.
 *
 */
public interface ResourceLocation {

    /**
     * Get the name of the project containing the resource.
     *
     * @return name of the project
     */
    String getProjectName();

    /**
     * Get the relative path of the resource within its parent project. A value of
     * <code>Demo/HL7/SCHEME_HL7_JAVA.xml</code> means the <code>SCHEME_HL7_JAVA</code>
     * file is in the <code>HL7</code> sub-folder of the <code>Demo</code> folder.
     *
     * @return relative path of the resource
     */
    String getPath();

    /**
     * Get the path of a resource using the root folder of the resource type, a <code>/</code>,
     * and the relative path to the resource itself. For example, a standard file path might
     * be <code>/Model/XSL/Demo/HL7/SCHEME_HL7_JAVA.xml</code>,
     *
     * @return name of the file in the repository
     */
    String getFilePath();

    /**
     * Get the path of a resource using the root folder of the resource type, and the relative path to 
     * the resource itself. For example, a standard resource path might be 
     * <code>Model/XSL/Demo/HL7/SCHEME_HL7_JAVA.xml</code>,
     * @return the full path of the resource including the resource
     */
    String getResourcePath();

    /**
     * Get the version or branch associated with a resource.
     *
     * @return version of the resource
     */
    String getVersion();

    /**
     * Get an arbitrary ID uniquely identifying the resource.
     *
     * @return non-empty string identifying this resource
     */
    String getId();
}
