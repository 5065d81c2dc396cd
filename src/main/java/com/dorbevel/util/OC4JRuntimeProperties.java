/*
 * Static accessors over constants of OC4JProperties: each getter returns the boolean or string
 * value of one constant, and the single setter writes a system property under a constant's name.
 * The class holds no state of its own, so every value comes from what OC4JProperties reports at
 * the moment of the call.
 */
package com.dorbevel.util;

public class OC4JRuntimeProperties {
    public static boolean getDontUseMemoryArchive() {
        return OC4JProperties.ORACLE_J2EE_DONT_USE_MEMORY_ARCHIVE.getBooleanValue();
    }

    /**
     * The flag is stored as the text "true" or "false" from String.valueOf, under the name that
     * the constant supplies.
     */
    public static void setDontUseMemoryArchive(boolean dontUseMemoryArchive) {
        System.setProperty(OC4JProperties.ORACLE_J2EE_DONT_USE_MEMORY_ARCHIVE.getName(), String.valueOf(dontUseMemoryArchive));
    }

    public static boolean getKeepDeployedFiles() {
        return OC4JProperties.KEEPDEPLOYEDFILES.getBooleanValue();
    }

    public static String getOracleJ2eeContainerName() {
        return OC4JProperties.ORACLE_J2EE_CONTAINER_NAME.getStringValue();
    }

    public static String getOc4jToolsJarPath() {
        return OC4JProperties.OC4J_TOOLS_JAR_PATH.getStringValue();
    }

    public static String getOracleJ2eeHome() {
        return OC4JProperties.ORACLE_J2EE_HOME.getStringValue();
    }

    public static String getJ2eeHomeDir() {
        return OC4JProperties.J2EE_HOME_DIR.getStringValue();
    }

    public static String getOracleOnsOraclehome() {
        return OC4JProperties.ORACLE_ONS_ORACLEHOME.getStringValue();
    }

    public static String getOracleOnsOracleconfighome() {
        return OC4JProperties.ORACLE_ONS_ORACLECONFIGHOME.getStringValue();
    }

    public static String getOracleHome() {
        return OC4JProperties.ORACLE_HOME.getStringValue();
    }

    public static String getOracleOc4jLocalhome() {
        return OC4JProperties.ORACLE_OC4J_LOCALHOME.getStringValue();
    }
}
