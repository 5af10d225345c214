// Stand-in for the collab configuration properties: read from the system properties (-Dkey=value).
package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

public final class CollabConfigurationHelper {

    private CollabConfigurationHelper() {
    }

    /**
     * @return the configuration property, or defaultValue when it is not set
     */
    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
