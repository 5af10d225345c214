// Stand-in for the collab preference keys: the keys the maintenance application reads, each with its default.
package fr.brarivan.dsl.viewpoint.collab.api.preferences;

@SuppressWarnings("nls")
public enum CDOSiriusPreferenceKeys {

    PREF_DEFAULT_REPOSITORY_NAME("repositoryName"),

    PREF_DEFAULT_REPOSITORY_LOCATION("localhost"),

    PREF_DEFAULT_REPOSITORY_PORT("2036"),

    PREF_DEFAULT_CONNECTION_TYPE("tcp"),

    PREF_ENABLE_DURABLE_LOCKING("false");

    private final String defaultValue;

    CDOSiriusPreferenceKeys(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
