package com.galtador.mde.melody.collab.maintenance.internal;

import com.galtador.mde.cdo.emf.transaction.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator that keeps the running instance so that static helpers can log and build
 * statuses tagged with PLUGIN_ID.
 */
public class TeamMaintenanceActivator extends AbstractUIPlugin
{

	public static final String PLUGIN_ID = "com.galtador.mde.melody.collab.maintenance"; //$NON-NLS-1$

	private static TeamMaintenanceActivator instance;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Set only after super.start succeeds. The static helpers below use it without a null
		// check, so they throw NullPointerException before start and after stop.
		instance = this;
		// Forces activation of the CDO transaction plug-in
		Activator.getDefault();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework. BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Cleared before super.stop, so any logging from the remaining shutdown steps fails with
		// NullPointerException.
		instance = null;
		super.stop(context);
	}

	/**
	 * @return the running plug-in instance, or null when it is not started
	 */
	public static TeamMaintenanceActivator getInstance()
	{
		return instance;
	}

	/**
	 * Shortcut to deliver a status to the platform logging system
	 * 
	 * @param severity
	 * @param message
	 * @param exception
	 */
	public static void log(int severity, String message, Exception exception)
	{
		// Requires the plug-in to be started; see getInstance.
		instance.getLog().log(new Status(severity, PLUGIN_ID, message, exception));
	}

	/**
	 * Shortcut to deliver an info message to the logging system
	 * 
	 * @param message
	 */
	public static void logInfo(String message)
	{
		instance.getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/**
	 * Shortcut to deliver a warning message to the the logging system
	 * 
	 * @param message
	 */
	public static void logWarning(String message)
	{
		instance.getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, "[WARNING] " + message)); //$NON-NLS-1$
	}

	/**
	 * Shortcut to deliver an error message to the logging system
	 * 
	 * @param message
	 * @param error
	 */
	public static void logError(String message, Exception error)
	{
		instance.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, "[ERROR] " + message, error)); //$NON-NLS-1$
	}

	/**
	 * Delivers the status as well as each direct child to the the platform status handling
	 * 
	 * @param status
	 */
	public static void log(IStatus status)
	{
		instance.getLog().log(status);
		// Only the direct children are logged as separate entries. Their own children are not
		// walked.
		for (IStatus s : status.getChildren())
		{
			instance.getLog().log(s);
		}
	}

	/**
	 * Create an error status using the plug-in as source
	 * 
	 * @param msg
	 * @return an error status using the plug-in as source
	 */
	public static IStatus createErrorStatus(String msg)
	{
		return createErrorStatus(msg, null);
	}

	/**
	 * Create an error status using the plug-in as source
	 * 
	 * @param msg
	 * @param exception
	 * @return an error status using the plug-in as source
	 */
	public static IStatus createErrorStatus(String msg, Exception exception)
	{
		return new Status(IStatus.ERROR, PLUGIN_ID, msg, exception);
	}

	/**
	 * Create an warning status using the plug-in as source
	 * 
	 * @param msg
	 * @return an warning status using the plug-in as source
	 */
	public static IStatus createWarningStatus(String msg)
	{
		return new Status(IStatus.WARNING, PLUGIN_ID, msg);
	}
}
