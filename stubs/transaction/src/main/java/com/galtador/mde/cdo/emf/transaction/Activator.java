// Stand-in for the activator of the CDO transaction plug-in: loading this class activates the bundle.
package com.galtador.mde.cdo.emf.transaction;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

    private static Activator plugin;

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

    /**
     * @return the running plug-in instance
     */
    public static Activator getDefault() {
        return plugin;
    }
}
