// Stand-in for the activator of the collab client library: the collab preferences the maintenance application reads.
package fr.brarivan.dsl.viewpoint.collab;

import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;

import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

public class CDOSiriusActivator extends Plugin {

    public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab"; //$NON-NLS-1$

    private static CDOSiriusActivator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static CDOSiriusActivator getDefault() {
        return plugin;
    }

    /**
     * @return the collab preference (instance scope, then default scope), or the key's own default
     */
    public String getCollabPreference(CDOSiriusPreferenceKeys key) {
        return getCollabPreference(key, key.getDefaultValue());
    }

    /**
     * @return the collab preference (instance scope, then default scope), or defaultValue when it is unset
     */
    public String getCollabPreference(CDOSiriusPreferenceKeys key, String defaultValue) {
        return Platform.getPreferencesService().getString(PLUGIN_ID, key.name(), defaultValue, null);
    }

    /**
     * @return the instance-scope preference node that holds PREF_ENABLE_DURABLE_LOCKING
     */
    public Optional<IEclipsePreferences> getDurableLockingPreferenceStore() {
        return Optional.of(InstanceScope.INSTANCE.getNode(PLUGIN_ID));
    }
}
