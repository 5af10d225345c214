/*
 * Runs as a headless Equinox application that connects to a CDO collaborative repository, reports
 * broken representation descriptors, stale references, proxies and invalid URIs, and can repair
 * them. The start method drives everything in order: it parses arguments into the fields, starts
 * an invisible workbench, may request a backup through the admin HTTP server, turns off durable
 * locking for the run, builds the diagnostic, and commits proxy removals. When diagnostic mode is
 * off, broken descriptors exist and no user is connected, it then sends a repair command and a
 * server stop command. The fields hold connection and mode settings shared by every later step, so
 * parseArgs must run first.
 */
package com.galtador.mde.melody.collab.maintenance.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CollabApplicationsCredentialsProvider;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.common.internal.commit.CommitCommentUtil;
import fr.brarivan.dsl.viewpoint.collab.common.internal.helper.CollabConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusStaleObject;
import fr.brarivan.dsl.viewpoint.collab.internal.diagnostic.CollabRemoteDataDiagnostic;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.tools.api.helper.AdminServerArgumentHelper;
import fr.brarivan.dsl.viewpoint.collab.tools.api.http.AdminServerRequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.net4j.util.io.IORuntimeException;
import org.eclipse.net4j.util.io.IOUtil;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.progress.UIJob;

/**
 * Headless application to clean CDO data model for representations.
 */
@SuppressWarnings({ "restriction", "nls" })
public class TeamMaintenanceApplication implements IApplication {

    /**
     * This status is returned if application arguments are not correct.
     */
    protected static final String DIAGNOSTIC_MAINTENANCE_ARGUMENTS_PARSING_STATUS = "Error: some arguments are not valid.";

    /**
     * This prefix label is used in front of parameter which are not specified.
     */
    protected static final String PARAMETER_ERROR = "Parameter error: ";

    // Matched as a substring of an EPackage namespace URI in isGraphicalModel, so every package
    // whose URI contains this prefix counts as graphical.
    private static final String SIRIUS_PACKAGE_URI = "http://www.eclipse.org/sirius";

    // Matched the same way as the Sirius prefix, so packages whose URI contains this prefix also
    // count as graphical.
    private static final String GMF_PACKAGE_URI = "http://www.eclipse.org/gmf/runtime";

    // Takes the next token as the repository name.
    private static final String REPOSITORY_NAME_ARG = "-repoName";

    // Takes the next token as the path of a properties file holding one login=password entry.
    private static final String CREDENTIALS_ARG = "-repositoryCredentials";

    /**
     * This argument is used to specify the IP of the secure cdo repository.
     */
    public static final String HOSTNAME_ARG = "-hostname";

    /**
     * This argument is used to specify the port of the secure cdo repository.
     */
    public static final String PORT_ARG = "-port";

    /**
     * This argument is used to specify the connection type of the cdo repository.
     */
    public static final String CONNECTION_TYPE = "-connectionType";

    /**
     * This parameter is used to activate the diagnostic mode. The data are neither removed nor modified.
     *
     */
    public static final String DIAGNOSTIC_ONLY = "-diagnosticOnly";

    /**
     * This parameter is used to specify if a backup is to be done before starting the maintenance.
     */
    public static final String LAUNCH_BACKUP = "-launchBackup";

    /**
     * This parameter is used to specify the folder where the zip archive must be created after the backup.
     */
    public static final String ARCHIVE_FOLDER = "-archiveFolder";

    // Starts from the collab preference, falling back to "repositoryName"; it can be replaced by
    // -repoName and then by a configuration property in postParseArgs.
    private String repositoryName = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME, "repositoryName");

    // Stays empty unless a credentials file, the secure storage or a configuration property
    // supplies a value.
    private String login = "";

    // An empty array is what makes postParseArgs look up the secure storage, so a password given
    // on the command line skips that lookup.
    private char[] pwd = "".toCharArray();

    // Default CDO host; this same host name is also used for every admin HTTP request.
    private String hostName = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION, "localhost");

    // Kept as a string because it is passed unchanged to the connection and repository config
    // helpers.
    private String port = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT, "2036");

    // Preference value used unless -connectionType or a configuration property replaces it.
    private ConnectionType connectionType = ConnectionType
            .get(CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE));

    /**
     * This parameter is used to activate the diagnostic mode. The data are neither removed nor modified.
     */
    private boolean diagnosticOnly = true;

    // True by default, so a backup is requested unless "-launchBackup false" is given; a failed
    // backup blocks the repair step.
    private boolean launchBackup = true;

    // Sent as the second word of the backup command; empty unless -archiveFolder is given.
    private String archiveFolder = "";

    // Collects all -http* options; its port stays 0 when -httpPort is absent, which
    // validateArguments reports as an error.
    private AdminServerArgumentHelper httpArgumentHelper = new AdminServerArgumentHelper();

    @Override
    public Object start(IApplicationContext context) throws Exception {

        // "application.args" is the standard Equinox key for the command line tokens passed to the
        // application.
        final Map<?, ?> arguments = context.getArguments();
        final String[] args = (String[]) arguments.get("application.args");

        // Argument errors end the run here with -1, before any workbench, backup or repository
        // connection is created.
        final MultiStatus argumentsStatuses = parseArgs(args);
        if (!argumentsStatuses.isOK()) {
            TeamMaintenanceActivator.log(argumentsStatuses);
            saveWorkspace();
            return -1;
        }

        // Created before the backup and diagnostic so workbench-dependent code finds a running
        // workbench without any window being shown.
        startFakeWorkbench();

        // Stays true when no backup is requested; a failed backup does not stop the diagnostic but
        // skips the repair and makes the exit code -1.
        boolean requestSuccess = true;
        if (launchBackup) {
            requestSuccess = launchBackup();
        }

        // Holds the store only when durable locking was on and got switched off, so the finally
        // block restores exactly what this run changed.
        Optional<IEclipsePreferences> durableLockingPreferenceStoreToRestore = Optional.empty();
        final Optional<IEclipsePreferences> durableLockingPreferenceStore = CDOSiriusActivator.getDefault().getDurableLockingPreferenceStore();
        final String durableLockingPreferenceStorePreferenceKey = CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.name();
        // Example: preference true, so it is set to false here and back to true in finally;
        // preference false or store absent, so nothing is touched.
        if (durableLockingPreferenceStore.isPresent()
                && durableLockingPreferenceStore.get().getBoolean(durableLockingPreferenceStorePreferenceKey, false)) {
            durableLockingPreferenceStore.get().putBoolean(durableLockingPreferenceStorePreferenceKey, false);
            durableLockingPreferenceStoreToRestore = durableLockingPreferenceStore;
        }

        CollabRemoteDataDiagnostic collabRemoteDataDiagnostic = null;
        try {
            // Always returns a diagnostic object, even when the connection failed, so the calls
            // below and the exit check can still use it.
            collabRemoteDataDiagnostic = startDiagnostic();

            // Runs before the repair so proxy and stale reference removals are already committed
            // when the server receives the repair command.
            fixProxiesIfNeeded(collabRemoteDataDiagnostic);

            // The repair path needs write mode and at least one view with broken representation
            // descriptors.
            if (!diagnosticOnly && !collabRemoteDataDiagnostic.getdView2BrokenDRepDescriptors().isEmpty()) {
                // Repairing is refused while any other user is connected or when the backup
                // failed.
                if (requestSuccess && !isThereAConnectedUser(collabRemoteDataDiagnostic.getCdoTransaction())) {
                    TeamMaintenanceActivator.logInfo("Maintenance command started");
                    boolean maintenanceSuccess = sendMaintenanceCommand(hostName, collabRemoteDataDiagnostic);
                    TeamMaintenanceActivator.logInfo("Maintenance command finished");

                    // The server is stopped once the repair command has been sent, whatever its
                    // result, and both requests must succeed for requestSuccess to stay true.
                    boolean closeServerSuccess = closeServer();
                    requestSuccess = maintenanceSuccess && closeServerSuccess;
                }
            }
            // Closes the connections opened by startDiagnostic before the workspace is saved.
            collabRemoteDataDiagnostic.disconnect();

            saveWorkspace();

        } finally {
            // Runs even when the diagnostic throws, so the durable locking preference is never
            // left disabled.
            if (durableLockingPreferenceStoreToRestore.isPresent()) {
                durableLockingPreferenceStoreToRestore.get().putBoolean(durableLockingPreferenceStorePreferenceKey, true);
            }
        }

        // RequestSuccess and the diagnostic has no error or can be ignored
        if (requestSuccess && collabRemoteDataDiagnostic != null
                && (!collabRemoteDataDiagnostic.hasDetectedErrors() || !collabRemoteDataDiagnostic.getdView2BrokenDRepDescriptors().isEmpty())) {
            // Example: backup ok, diagnostic reports errors and the broken descriptor map is
            // empty, so -1; same errors with broken descriptors found, so EXIT_OK.
            return IApplication.EXIT_OK;
        } else {
            return -1;
        }
    }

    /**
     * Fix proxies issue if needed.
     * 
     * @param collabRemoteDataDiagnostic
     *            The diagnostic SHALL NOT be null
     */
    private void fixProxiesIfNeeded(CollabRemoteDataDiagnostic collabRemoteDataDiagnostic) {

        // Both maps are filled by handleStaleReference during startDiagnostic; each maps a missing
        // target to the settings that still point to it.
        final Map<EObject, Collection<Setting>> noURIproxies = collabRemoteDataDiagnostic.getNoURIProxies();
        final Map<EObject, Collection<Setting>> proxiesToConsider = collabRemoteDataDiagnostic.getProxiesToConsider();

        // In diagnostic mode the maps are only logged, never changed.
        if (!diagnosticOnly) {
            if (!noURIproxies.isEmpty()) {
                // Each target is detached from all settings pointing to it inside the diagnostic's
                // open transaction.
                noURIproxies.forEach(this::removeStaleReference);

                CDOTransaction cdoTransaction = collabRemoteDataDiagnostic.getCdoTransaction();
                // The text goes through CommitCommentUtil so it fits the allowed commit comment
                // length.
                cdoTransaction.setCommitComment(CommitCommentUtil.fitCommitDescriptionLength("[Maintenance][Application] Remove Stale references."));
                try {
                    cdoTransaction.commit();
                    TeamMaintenanceActivator.logInfo("Stale references have been removed");

                } catch (CommitException e) {
                    // Rolling back drops the failed removals so the same transaction can still
                    // carry the proxy commit and later reads.
                    cdoTransaction.rollback();
                    TeamMaintenanceActivator.logError("Impossible to remove stale reference", e);
                }
            }
            // Committed separately from the stale references, so a failure of one commit does not
            // undo the other.
            if (!proxiesToConsider.isEmpty()) {
                proxiesToConsider.forEach(this::removeStaleReference);

                CDOTransaction cdoTransaction = collabRemoteDataDiagnostic.getCdoTransaction();
                cdoTransaction.setCommitComment(CommitCommentUtil.fitCommitDescriptionLength("[Maintenance][Application] Remove proxies."));
                try {
                    cdoTransaction.commit();
                    TeamMaintenanceActivator.logInfo("Proxies have been removed");

                } catch (CommitException e) {
                    cdoTransaction.rollback();
                    TeamMaintenanceActivator.logError("Impossible to remove proxies", e);
                }
            }
        }
    }

    // Removes target from every referencing setting and, for a stale object, also from the
    // container feature it was recorded in.
    private void removeStaleReference(EObject target, Collection<Setting> settings) {
        for (Setting setting : settings) {
            EcoreUtil.remove(setting, target);
        }

        // Only a CDOSiriusStaleObject keeps a proxy container and feature; both must be known
        // before the containment removal is tried.
        if (target instanceof CDOSiriusStaleObject) { // special case force only remove from CDO Proxies
            EObject eContainer = ((CDOSiriusStaleObject) target).getProxyContainer();
            EStructuralFeature eContainingFeature = ((CDOSiriusStaleObject) target).getProxyContainingFeature();
            if (eContainer != null && eContainingFeature != null) {
                EcoreUtil.remove(eContainer, eContainingFeature, target);
            }
        }
    }

    /**
     * Initialize credentials from secure storage.
     */
    private void loadCredentialsFromSecureStorage() {
        // Credentials are looked up for the repository described by the current host, port, name
        // and type, which at this point come from the command line or preferences.
        final RepositoryConfig repoConfig = CDOConfigUtils.createRepositoryConfig(hostName, port, repositoryName, connectionType);
        // The current login, possibly empty, is handed to the provider together with the
        // repository config below.
        final CDOAuthenticationManager credentialProvider = new CollabApplicationsCredentialsProvider(login);
        credentialProvider.setRepositoryConfig(repoConfig);
        final IPasswordCredentials credentials = credentialProvider.getCredentials();
        // When nothing is found the login and empty password are kept, and configuration
        // properties may still supply them.
        if (credentials != null) {
            login = credentials.getUserID();
            pwd = credentials.getPassword();
        } else {
            TeamMaintenanceActivator.logInfo("No credentials found");
        }
    }

    private boolean isThereAConnectedUser(CDOTransaction cdoTransaction) {
        CDOSession cdoSession = cdoTransaction.getSession();
        String connectedUsers = CDORepositoryManagerRegistry.getRepositoryManager(cdoSession).getConnectedUsers();
        // The repository manager answers with a text; any text other than the no-users message
        // counts as connected users and blocks the repair.
        if (!Messages.CDORepositoryManager_noConnectedUsersMessage.equals(connectedUsers)) {
            TeamMaintenanceActivator.logWarning("The Maintenance command has been stopped because of connected users: " + connectedUsers);
            return true;
        }
        return false;
    }

    private boolean launchBackup() {
        TeamMaintenanceActivator.logInfo("Backup started");

        // Sends the backup command with the archive folder to the admin server on the CDO host,
        // using the HTTP port, protocol and credentials from the http options.
        IStatus status = AdminServerRequestHelper.sendHttpRequest(
                httpArgumentHelper.isHttpsConnection(),
                hostName,
                httpArgumentHelper.getHttpPort(),
                httpArgumentHelper.getHttpLogin(),
                httpArgumentHelper.getHttpPassword(),
                "capella_db",
                Arrays.asList("backup", archiveFolder));
        if (!status.isOK()) {
            TeamMaintenanceActivator.logError("Backup failed: capella_db returned an error code", null);
        } else {
            TeamMaintenanceActivator.logInfo("Backup finished");
        }
        // Only the HTTP status decides the result; start uses it to allow or skip the repair.
        return status.isOK();
    }

    private CollabRemoteDataDiagnostic startDiagnostic() {
        TeamMaintenanceActivator.logInfo("Diagnostic started");

        // Connection settings are passed in the order repository name, login, password, host, port
        // and connection type.
        CollabRemoteDataDiagnostic collabRemoteDataDiagnostic = new CollabRemoteDataDiagnostic();
        final IStatus connectionStatus = collabRemoteDataDiagnostic
                .initializeConnections(repositoryName, login, pwd, hostName, port, connectionType);
        // Resources are checked only after a successful connection; otherwise OK_STATUS stands in
        // so the failure below is reported as a connection error.
        final IStatus resourcesStatus = connectionStatus.isOK()
                ? collabRemoteDataDiagnostic.checkResourcesStatus(collabRemoteDataDiagnostic.getCdoTransaction().getRootResource())
                : Status.OK_STATUS;

        // Descriptors and stale references are collected only when both the connection and every
        // resource loaded correctly.
        if (connectionStatus.isOK() && resourcesStatus.isOK()) {
            try {
                collabRemoteDataDiagnostic.collectInvalidRepresentationDescriptors();

                // Keys are view CDOIDs and values are the CDOIDs of their broken descriptors;
                // buildCommandArgument encodes this map for the repair command.
                final Map<String, List<String>> dView2BrokenDRepDescriptors = collabRemoteDataDiagnostic.getdView2BrokenDRepDescriptors();
                if (dView2BrokenDRepDescriptors.isEmpty()) {
                    TeamMaintenanceActivator.logInfo("No Broken DRepresentationDescriptor without DRepresentation has been found");
                } else {
                    TeamMaintenanceActivator.logWarning(
                            "The following Broken DRepresentationDescriptor have been found (list of their CDOID): " + dView2BrokenDRepDescriptors.values()
                                    .toString());
                }
                // Fills the proxy maps that fixProxiesIfNeeded later reads.
                handleStaleReference(collabRemoteDataDiagnostic);
            } finally {
                // Logged in finally so the end marker appears even when collection throws.
                TeamMaintenanceActivator.logInfo("Diagnostic finished");
            }
        } else {
            if (!connectionStatus.isOK()) {
                TeamMaintenanceActivator.logError("Diagnostic failed: can not connect to the repository: " + connectionStatus.getMessage(), null);
            } else if (!resourcesStatus.isOK()) {
                TeamMaintenanceActivator.logError("Diagnostic failed: can not load all resources from the repository: " + resourcesStatus.getMessage(),
                        null);
            }
        }
        // Returned in every case so start can disconnect and read hasDetectedErrors.
        return collabRemoteDataDiagnostic;
    }

    /**
     * Search stale reference
     *
     * @param collabRemoteDataDiagnostic
     */
    private void handleStaleReference(CollabRemoteDataDiagnostic collabRemoteDataDiagnostic) {
        TeamMaintenanceActivator.logInfo("Starting CDO stale references detection");
        // Must run before the three getters below, which read what it collected.
        collabRemoteDataDiagnostic.collectStaleReferencesToMissingCDOID();

        final Map<EObject, Collection<Setting>> noURIProxies = collabRemoteDataDiagnostic.getNoURIProxies();
        final Map<EObject, Collection<Setting>> proxiesToConsider = collabRemoteDataDiagnostic.getProxiesToConsider();
        final Set<URI> invalidURIs = collabRemoteDataDiagnostic.getInvalidURIs();

        // Detailed message for removed and removable proxies
        if (noURIProxies.isEmpty()) {
            TeamMaintenanceActivator.logInfo("No CDO stale reference detected");
        } else {
            TeamMaintenanceActivator.logWarning("The following stale reference(s) have been detected: ");
            if (!noURIProxies.isEmpty()) {
                noURIProxies.forEach(this::logProxy);
            }
        }
        // These proxies are logged at info level because the importer removes them anyway.
        if (proxiesToConsider.isEmpty()) {
            TeamMaintenanceActivator.logInfo("No other removable proxies detected.");
        } else {
            TeamMaintenanceActivator.logInfo("The following proxies have been detected: ");
            TeamMaintenanceActivator.logInfo("Note that these proxies are automatically removed by the importer application.");
            proxiesToConsider.forEach(this::logProxy);
        }

        // Only log invalid URIs
        if (invalidURIs.isEmpty()) {
            TeamMaintenanceActivator.logInfo("No invalid URI detected.");
        } else {
            final StringBuilder invalidURIsBuilder = new StringBuilder();
            invalidURIsBuilder.append("The following invalid URIs have been detected: ");
            // One indented line per URI, so the warning is a single multi-line log entry.
            invalidURIs.forEach(invalidURI -> invalidURIsBuilder.append("\n  - " + invalidURI.toString()));
            TeamMaintenanceActivator.logWarning(invalidURIsBuilder.toString());
        }
    }

    // Logs at warning level when any referencing object lies outside the GMF and Sirius packages,
    // otherwise at info level.
    private void logProxy(EObject proxy, Collection<Setting> settings) {
        final StringBuilder message = new StringBuilder();
        final EClass eClass = proxy.eClass();

        message.append("A missing Object of type '");
        // A proxy with no EClass or package still gets a readable message through the fallback
        // text.
        String nsURI = Optional.ofNullable(eClass).map(EClass::getEPackage).map(EPackage::getNsURI).orElse("unkownNsURI");
        appendObjectType(message, eClass).append("' (from ").append(nsURI).append(")").append(" is referenced from the following features:")
                .append(System.lineSeparator());

        // The return value decides the log level: true as soon as one referencing object is not
        // graphical.
        boolean potentialSemanticModel = appendSettings(settings, message);

        if (potentialSemanticModel) {
            TeamMaintenanceActivator.logWarning(message.toString());
        } else {
            TeamMaintenanceActivator.logInfo(message.toString());
        }
    }

    // Writes "package::Class", with fallback text for a missing EClass or package, and returns the
    // same builder so callers can keep chaining.
    private StringBuilder appendObjectType(StringBuilder message, EClass eClass) {
        Optional<EClass> optionalEClass = Optional.ofNullable(eClass);
        String className = optionalEClass.map(EClass::getName).orElse("unknownEClass");
        String packageName = optionalEClass.map(EClass::getEPackage).map(EPackage::getName).orElse("unkownEPackage");
        return message.append(packageName).append("::").append(className);
    }

    // Adds one line per setting with feature name, owner type and owner URI, plus a representation
    // hint for graphical owners.
    private boolean appendSettings(Collection<Setting> settings, final StringBuilder message) {
        boolean potentialSemanticModel = false;
        for (Setting setting : settings) {
            EObject eObject = setting.getEObject();
            message.append("  - The feature '").append(setting.getEStructuralFeature().getName()).append("' of object typed '");
            appendObjectType(message, eObject.eClass()).append("' with URI: '").append(EcoreUtil.getURI(eObject)).append("'")
                    .append(System.lineSeparator());

            boolean graphicalModel = isGraphicalModel(eObject);
            if (graphicalModel) {
                appendRepresentationName(message, eObject);
            }
            // The flag is sticky: owners Sirius, semantic, GMF give false, true, then it stays
            // true, so the proxy is logged as a warning.
            if (!potentialSemanticModel) {
                potentialSemanticModel = !graphicalModel;
            }
        }
        return potentialSemanticModel;
    }

    // Expects the owner's resource to hold a DRepresentation as its first root; any other content
    // leaves the name "unknown".
    private void appendRepresentationName(StringBuilder message, EObject eObject) {
        String name = "unknown";
        Resource srmResource = eObject.eResource();
        final EList<EObject> contents = srmResource.getContents();
        if (!contents.isEmpty()) {
            final Optional<DRepresentation> optionalDRepresentation = Optional.of(contents.get(0)) //
                    .filter(DRepresentation.class::isInstance)//
                    .map(DRepresentation.class::cast);
            if (optionalDRepresentation.isPresent()) {
                final DRepresentation dRepresentation = optionalDRepresentation.get();
                // The name comes from the descriptor, found through the representations resource
                // of the same resource set.
                name = getRepresentationDescriptor(dRepresentation)//
                        .map(DRepresentationDescriptor::getName)//
                        .orElse("unknown");
            }
        }

        message.append("      It is recommended to check the representation '") //
                .append(name) //
                .append("' before executing the repair action.") //
                .append(System.lineSeparator());
    }

    // Empty when the representation has no resource or its resource has no resource set.
    private Optional<DRepresentationDescriptor> getRepresentationDescriptor(DRepresentation representation) {
        final Optional<ResourceSet> optionalResourceSet = Optional.ofNullable(representation.eResource()).map(Resource::getResourceSet);
        if (optionalResourceSet.isPresent()) {

            // Only the first representations resource in the set is searched, then its DAnalysis,
            // then a descriptor whose path holds the representation's uid.
            return optionalResourceSet.get().getResources()//
                    .stream()//
                    .filter(res -> new ResourceQuery(res).isRepresentationsResource())//
                    .findFirst()//
                    .flatMap(this::getDAnalysis)//
                    .flatMap(dAnalysis -> getDescriptorToGivenRepresentationID(dAnalysis, representation.getUid()));
        }
        return Optional.empty();
    }

    // Only the first root object is checked; a resource whose first root is not a DAnalysis gives
    // empty.
    private Optional<DAnalysis> getDAnalysis(Resource resource) {

        return resource.getContents()//
                .stream()//
                .findFirst()//
                .filter(DAnalysis.class::isInstance)//
                .map(DAnalysis.class::cast);
    }

    // Scans descriptors of all owned views in order and returns the first whose repPath text
    // contains the uid; descriptors without a path are skipped.
    private Optional<DRepresentationDescriptor> getDescriptorToGivenRepresentationID(DAnalysis analysis, String uid) {
        return analysis.getOwnedViews()//
                .stream()//
                .flatMap(dView -> dView.getOwnedRepresentationDescriptors().stream())//
                .filter(dRepDesc -> dRepDesc.getRepPath() != null)//
                .filter(dRepDesc -> dRepDesc.getRepPath().toString().contains(uid))//
                .findFirst();
    }

    // Null objects, or objects without a class or package, are treated as not graphical.
    private boolean isGraphicalModel(EObject eObject) {
        Optional<EPackage> optionalEPackage = Optional.ofNullable(eObject).map(EObject::eClass).map(EClass::getEPackage);
        if (optionalEPackage.isPresent()) {
            EPackage ePackage = optionalEPackage.get();
            // A contains test, so any namespace URI that includes the GMF or Sirius prefix counts.
            if (ePackage.getNsURI().contains(GMF_PACKAGE_URI) || ePackage.getNsURI().contains(SIRIUS_PACKAGE_URI)) {
                return true;
            }
        }
        return false;
    }

    private boolean closeServer() {
        TeamMaintenanceActivator.logInfo("Server close started");

        // Asks the admin server to stop the CDO server once the repair command has been sent.
        IStatus status = AdminServerRequestHelper.sendHttpRequest(
                httpArgumentHelper.isHttpsConnection(),
                hostName,
                httpArgumentHelper.getHttpPort(),
                httpArgumentHelper.getHttpLogin(),
                httpArgumentHelper.getHttpPassword(),
                "cdo",
                Arrays.asList("stopserver"));
        if (!status.isOK()) {
            TeamMaintenanceActivator.logError("Server close failed: Problems while executing the 'cdo stopserver' command", null);
        }

        // Logged whether or not the request succeeded; the return value carries the result.
        TeamMaintenanceActivator.logInfo("Server close finished");

        return status.isOK();
    }

    /**
     * Parse arguments from command line.
     *
     * @param args
     *            Argument to execute the application
     * @return the corresponding status
     */
    private MultiStatus parseArgs(String[] args) {
        // Every recognised option consumes the following token as its value, and so does an
        // unknown token.
        int i = 0;
        // Example: "-foo -port 2037": "-foo" skips "-port", then "2037" is unknown and ends the
        // loop, so the port stays unchanged.
        while (i < args.length) {
            String argument = args[i++];
            switch (argument) {
            case REPOSITORY_NAME_ARG:
                repositoryName = args[i++];
                break;
            case CREDENTIALS_ARG:
                String[] credentialsFromFile = getCredentialsFromFile(args[i++]);
                // Login and password change only when the file yields exactly one pair; otherwise
                // the earlier values stay and an error has been logged.
                if (credentialsFromFile.length == 2) {
                    login = credentialsFromFile[0];
                    pwd = credentialsFromFile[1].toCharArray();
                }
                break;
            case HOSTNAME_ARG:
                hostName = args[i++];
                break;
            case PORT_ARG:
                port = args[i++];
                break;
            case CONNECTION_TYPE:
                connectionType = ConnectionType.getByName(args[i++]);
                break;
            case DIAGNOSTIC_ONLY:
                // Boolean.parseBoolean gives true only for "true" in any letter case, so
                // "-diagnosticOnly yes" switches to write mode.
                diagnosticOnly = Boolean.parseBoolean(args[i++]);
                break;
            case LAUNCH_BACKUP:
                launchBackup = Boolean.parseBoolean(args[i++]);
                break;
            case ARCHIVE_FOLDER:
                archiveFolder = args[i++];
                break;
            case "-httpHost":
            case "-httpsConnection":
            case "-httpLogin":
            case "-httpPassword":
            case "-httpCredentials":
            case "-httpPort":
                // The helper receives the value first and the option name second.
                httpArgumentHelper.parseArgumentAtIndex(args[i++], argument);
                break;
            default:
                i++;
                break;
            }
        }
        // Secure storage and configuration overrides are applied before validation; only the http
        // arguments are validated.
        postParseArgs();
        return validateArguments();
    }

    /**
     * Complete the parsed arguments: credentials from the secure storage when no password was given, then overrides
     * from the collab configuration properties, then the http arguments.
     */
    private void postParseArgs() {
        // An empty password, whether none was given or a credentials file was rejected, triggers
        // the secure storage lookup.
        if (pwd.length == 0) {
            loadCredentialsFromSecureStorage();
        }
        // Configuration properties win over the command line and secure storage; each current
        // value is passed as the default when the property is absent.
        login = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.login", login);
        pwd = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.password", pwd == null ? "" : String.valueOf(pwd))
                .toCharArray();
        hostName = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.tools.net4j.hostname", hostName);
        port = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.tools.net4j.port", port);
        // The type is converted to its name for the default, then looked up again by name.
        connectionType = ConnectionType.getByName(CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.tools.net4j.connectiontype",
                connectionType.getName()));
        repositoryName = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.tools.net4j.reponame", repositoryName);

        // The helper's own post-processing runs only when an http port was given.
        if (httpArgumentHelper.getHttpPort() != 0) {
            httpArgumentHelper.postParseArgs();
        }
        // A missing http port is reported by validateArguments
    }

    // The hostName parameter shadows the field; start passes the field, so the CDO host is used.
    private boolean sendMaintenanceCommand(String hostName, CollabRemoteDataDiagnostic collabRemoteDataDiagnostic) {

        // The whole broken descriptor map is packed into one string argument.
        final String commandArgs = buildCommandArgument(collabRemoteDataDiagnostic);

        // Sends the repair command naming the repository and the encoded descriptor map.
        IStatus status = AdminServerRequestHelper.sendHttpRequest(
                httpArgumentHelper.isHttpsConnection(),
                hostName,
                httpArgumentHelper.getHttpPort(),
                httpArgumentHelper.getHttpLogin(),
                httpArgumentHelper.getHttpPassword(),
                "cdo",
                Arrays.asList("repairInvalidRepresentationDescriptors", repositoryName, commandArgs));

        if (!status.isOK()) {
            TeamMaintenanceActivator.logError("Problems while executing the maintenance command", null);
        }

        return status.isOK();
    }

    // Each view becomes its CDOID, then "s", the comma-joined broken descriptor IDs, "s", then its
    // number of valid representations; views are joined with "_".
    private String buildCommandArgument(CollabRemoteDataDiagnostic collabRemoteDataDiagnostic) {
        final List<String> commandArgs = new ArrayList<>();
        for (String dViewCDOId : collabRemoteDataDiagnostic.getdView2BrokenDRepDescriptors().keySet()) {
            // Example: view "L12" with broken ["L40","L41"] and 3 valid gives "L12sL40,L41s3"; a
            // second view "L15" with ["L50"] and 0 valid adds "_L15sL50s0".
            commandArgs.add(dViewCDOId + collabRemoteDataDiagnostic.getdView2BrokenDRepDescriptors().get(dViewCDOId) //
                    .stream() //
                    .collect(Collectors.joining(",", "s", "s"))
                    + collabRemoteDataDiagnostic.getdView2NumberOfValidRep().get(dViewCDOId));
        }
        return commandArgs.stream().collect(Collectors.joining("_"));
    }

    // Reads a properties file whose single key is the login and whose value is the password;
    // returns that pair, or an empty array with an error logged.
    private String[] getCredentialsFromFile(String filepath) {
        if (filepath != null) {
            File file = new File(filepath);
            if (file.exists()) {
                final FileInputStream stream = IOUtil.openInputStream(file);
                try {
                    try {
                        Properties properties = new Properties();
                        properties.load(stream);
                        // Zero entries and more than one entry are both rejected, so the caller
                        // keeps its previous credentials.
                        if (properties.size() == 0) {
                            TeamMaintenanceActivator.logError("No login/password couple defined in credentials file: " + filepath, null);
                        } else if (properties.size() > 1) {
                            TeamMaintenanceActivator.logError("Only one login/password couple is allowed in credentials file: " + filepath, null);
                        } else {
                            Entry<Object, Object> entry = properties.entrySet().iterator().next();
                            return new String[] { (String) entry.getKey(), (String) entry.getValue() };
                        }
                    } catch (IOException ex) {
                        // A read failure is rethrown unchecked, which aborts argument parsing; the
                        // stream is still closed in finally.
                        throw new IORuntimeException(ex);
                    }
                } finally {
                    IOUtil.closeSilent(stream);
                }
            } else {
                TeamMaintenanceActivator.logError("Invalid credentials file path: " + filepath, null);
            }
        } else {
            TeamMaintenanceActivator.logError("Invalid credentials file path", null);
        }
        return new String[0];
    }

    @Override
    public void stop() {
        // Do nothing
    }

    /**
     * Create a minimal {@link Display} and Workbench instance. Hang the Display on the main thread.
     * 
     * @noreference This method is not intended to be referenced by clients.
     */
    @SuppressWarnings("restriction")
    protected void startFakeWorkbench() {
        // The display belongs to the thread running start.
        final Display display = PlatformUI.createDisplay();
        // The advisor opens no window and sets no perspective, so the workbench starts without any
        // visible UI.
        PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {

            @Override
            public boolean openWindows() {
                return false;
            }

            @Override
            public String getInitialWindowPerspectiveId() {
                return null;
            }

            @Override
            public void initialize(IWorkbenchConfigurer configurer) {
                // As a general rule, 'PlatformUI' should not be used in the UI thread within a headless application.
                // The following calls are done in place of PlatformUI.getWorkbench(), except here we get a
                // cleaner startup time by avoiding the creation of a first Workbench Window.
                // - PlatformUI.getWorkbench() needs to be called. The first call will create the workbench as a side
                // effect.
                // Indeed, the workbench is initialized in a lazy manner.
                // - Starting the Working Sets Manager can keep a reference on undisposed working sets and even
                // UiJobs.
                // - Force a working sets manager dispose to avoid calling any working sets creation in a background
                // Job.
                // Note that calling the working set dispose method in the next UI cycle leads to the exact same
                // behavior (side effect) once again.
                PlatformUI.getWorkbench().getWorkingSetManager().dispose();
                // Runs after the working set manager is disposed, so the default initialization
                // cannot restart it.
                super.initialize(configurer);
            }
        });

        /*
         * Cancel any remaining UI jobs: we should never display any dedicated UI jobs for a headless application.
         */
        Job.getJobManager().cancel(null);
        // UI jobs still found after the cancel request are forced to done with CANCEL_STATUS.
        for (final Job job : Job.getJobManager().find(null)) {
            if (job instanceof UIJob) {
                job.done(Status.CANCEL_STATUS);
            }
        }
    }

    /**
     * Validate arguments.
     *
     * @return the corresponding status
     */
    protected MultiStatus validateArguments() {
        // Starts as OK; any added error child turns it into an error, which start reports and
        // answers with -1.
        final MultiStatus statuses = new MultiStatus(TeamMaintenanceActivator.PLUGIN_ID, IStatus.OK,
                DIAGNOSTIC_MAINTENANCE_ARGUMENTS_PARSING_STATUS, null);

        // Port 0 means -httpPort was absent, so no admin request could be sent and the run is
        // refused.
        if (httpArgumentHelper.getHttpPort() == 0) {
            statuses.add(TeamMaintenanceActivator.createErrorStatus("The argument '-httpPort' is required to connect to the server with http requests"));
        } else {
            statuses.addAll(httpArgumentHelper.validateArguments(false));
        }

        return statuses;
    }

    // Failures are only logged, so saving never changes the exit code.
    private void saveWorkspace() {
        try {
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (CoreException e) {
            TeamMaintenanceActivator.logError("Exception while saving workspace", e);
        }
    }
}
