// Stand-in for the collab library's remote data diagnostic: a CDO client that connects to a repository and checks
// the models stored there. Rules:
// - A representations resource (ResourceQuery.isRepresentationsResource) has a DAnalysis as its first root. A
//   descriptor of one of its views is broken when its repPath is unset or its fragment is the uid of no
//   DRepresentation that is a root of a repository resource.
// - A reference to a CDOID that has no object in the repository goes through CDO's stale reference policy and
//   becomes a CDOSiriusStaleObject: a stale reference (getNoURIProxies).
// - A reference to an object outside the repository (an external CDOID) whose URI does not resolve becomes an EMF
//   proxy with that URI: a proxy to consider (getProxiesToConsider). Its URI is invalid (getInvalidURIs) when it
//   cannot name an object at all: it is relative or it has no fragment.
package fr.brarivan.dsl.viewpoint.collab.internal.diagnostic;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSiriusStaleObject;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.PasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;

@SuppressWarnings("nls")
public class CollabRemoteDataDiagnostic {

    private IManagedContainer container;

    private IConnector connector;

    private CDONet4jSession session;

    private CDOTransaction cdoTransaction;

    private final List<CDOResource> resources = new ArrayList<>();

    private final Map<CDOID, CDOSiriusStaleObject> staleObjects = new HashMap<>();

    private final Map<URI, EObject> unresolvedProxies = new HashMap<>();

    private final Map<String, List<String>> dView2BrokenDRepDescriptors = new LinkedHashMap<>();

    private final Map<String, Integer> dView2NumberOfValidRep = new LinkedHashMap<>();

    private final Map<EObject, Collection<Setting>> noURIProxies = new LinkedHashMap<>();

    private final Map<EObject, Collection<Setting>> proxiesToConsider = new LinkedHashMap<>();

    private final Set<URI> invalidURIs = new LinkedHashSet<>();

    private boolean failed;

    /**
     * Opens a Net4j connector to host:port, a CDO session on the repository as login, and one transaction. The
     * transaction takes a durable locking area when the collab preference PREF_ENABLE_DURABLE_LOCKING is on.
     *
     * @return OK, or an error status that gives the cause
     */
    public IStatus initializeConnections(String repositoryName, String login, char[] password, String hostName, String port,
            ConnectionType connectionType) {
        try {
            container = ContainerUtil.createContainer();
            Net4jUtil.prepareContainer(container);
            TCPUtil.prepareContainer(container);
            CDONet4jUtil.prepareContainer(container);
            container.activate();
            connector = Net4jUtil.getConnector(container, connectionType.getLiteral(), hostName + ":" + port);

            CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
            configuration.setConnector(connector);
            configuration.setRepositoryName(repositoryName);
            configuration.setCredentialsProvider(new PasswordCredentialsProvider(new PasswordCredentials(login, password)));
            session = configuration.openNet4jSession();

            cdoTransaction = session.openTransaction(new ResourceSetImpl() {
                @Override
                public EObject getEObject(URI uri, boolean loadOnDemand) {
                    try {
                        EObject eObject = super.getEObject(uri, loadOnDemand);
                        if (eObject != null) {
                            return eObject;
                        }
                    } catch (RuntimeException e) {
                        // An external object that can't be loaded stays a proxy
                    }
                    return unresolvedProxies.computeIfAbsent(uri, key -> {
                        InternalEObject proxy = (InternalEObject) EcoreFactory.eINSTANCE.createEObject();
                        proxy.eSetProxyURI(key);
                        return proxy;
                    });
                }
            });
            cdoTransaction.options().setStaleReferencePolicy((source, feature, index, target) -> staleObjects.computeIfAbsent(target, id -> {
                EReference reference = (EReference) feature;
                return new CDOSiriusStaleObject(id, reference.getEReferenceType(), reference.isContainment() ? source : null,
                        reference.isContainment() ? reference : null);
            }));
            if (Boolean.parseBoolean(CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING))) {
                cdoTransaction.enableDurableLocking();
            }
            return Status.OK_STATUS;
        } catch (RuntimeException e) {
            disconnect();
            failed = true;
            return new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID,
                    "repository '" + repositoryName + "' at " + hostName + ":" + port + " (" + connectionType.getLiteral() + ") as '" + login + "': " + e.getMessage(), e);
        }
    }

    /**
     * Loads every resource under the root.
     *
     * @return OK, or an error status that names what could not be loaded
     */
    public IStatus checkResourcesStatus(CDOResource root) {
        StringBuilder failures = new StringBuilder();
        collectResources(root.getContents(), failures);
        if (failures.length() == 0) {
            return Status.OK_STATUS;
        }
        failed = true;
        return new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, "these resources can't be loaded:" + failures);
    }

    private void collectResources(Collection<? extends EObject> nodes, StringBuilder failures) {
        for (EObject node : nodes) {
            if (node instanceof CDOResourceFolder) {
                collectResources(((CDOResourceFolder) node).getNodes(), failures);
            } else if (node instanceof CDOResource) {
                try {
                    ((CDOResource) node).getAllContents().forEachRemaining(EObject::eContents);
                    resources.add((CDOResource) node);
                } catch (RuntimeException e) {
                    failures.append(' ').append(((CDOResource) node).getPath()).append(" (").append(e.getMessage()).append(')');
                }
            }
        }
    }

    public void collectInvalidRepresentationDescriptors() {
        Set<String> representationUids = new LinkedHashSet<>();
        for (Resource resource : resources) {
            resource.getContents().stream().filter(DRepresentation.class::isInstance).forEach(root -> representationUids.add(((DRepresentation) root).getUid()));
        }
        for (Resource resource : resources) {
            if (new ResourceQuery(resource).isRepresentationsResource() && !resource.getContents().isEmpty()
                    && resource.getContents().get(0) instanceof DAnalysis) {
                for (DView view : ((DAnalysis) resource.getContents().get(0)).getOwnedViews()) {
                    List<String> broken = new ArrayList<>();
                    int valid = 0;
                    for (DRepresentationDescriptor descriptor : view.getOwnedRepresentationDescriptors()) {
                        String repPath = descriptor.getRepPath();
                        if (repPath != null && representationUids.contains(URI.createURI(repPath).fragment())) {
                            valid++;
                        } else {
                            broken.add(toString(descriptor));
                        }
                    }
                    if (!broken.isEmpty()) {
                        dView2BrokenDRepDescriptors.put(toString(view), broken);
                        dView2NumberOfValidRep.put(toString(view), valid);
                    }
                }
            }
        }
    }

    private static String toString(EObject eObject) {
        StringBuilder builder = new StringBuilder();
        CDOIDUtil.write(builder, CDOUtil.getCDOObject(eObject).cdoID());
        return builder.toString();
    }

    public void collectStaleReferencesToMissingCDOID() {
        for (Resource resource : resources) {
            for (TreeIterator<EObject> it = resource.getAllContents(); it.hasNext();) {
                EObject eObject = it.next();
                if (eObject instanceof CDOSiriusStaleObject) {
                    it.prune();
                    continue;
                }
                for (EReference reference : eObject.eClass().getEAllReferences()) {
                    if (!reference.isDerived() && eObject.eIsSet(reference)) {
                        Object value = eObject.eGet(reference);
                        for (Object target : reference.isMany() ? (List<?>) value : Collections.singletonList(value)) {
                            collect(target, ((InternalEObject) eObject).eSetting(reference));
                        }
                    }
                }
            }
        }
    }

    private void collect(Object target, Setting setting) {
        if (target instanceof CDOSiriusStaleObject) {
            noURIProxies.computeIfAbsent((EObject) target, key -> new LinkedHashSet<>()).add(setting);
        } else if (target instanceof EObject && ((EObject) target).eIsProxy()) {
            URI uri = ((InternalEObject) target).eProxyURI();
            proxiesToConsider.computeIfAbsent((EObject) target, key -> new LinkedHashSet<>()).add(setting);
            if (uri.isRelative() || !uri.hasFragment()) {
                invalidURIs.add(uri);
            }
        }
    }

    // True when a connection or load failed or when the diagnostic found anything
    public boolean hasDetectedErrors() {
        return failed || !dView2BrokenDRepDescriptors.isEmpty() || !noURIProxies.isEmpty() || !proxiesToConsider.isEmpty() || !invalidURIs.isEmpty();
    }

    public void disconnect() {
        LifecycleUtil.deactivate(cdoTransaction);
        LifecycleUtil.deactivate(session);
        LifecycleUtil.deactivate(connector);
        LifecycleUtil.deactivate(container);
    }

    public CDOTransaction getCdoTransaction() {
        return cdoTransaction;
    }

    // view CDOID -> CDOIDs of its broken descriptors, for the views that have some
    public Map<String, List<String>> getdView2BrokenDRepDescriptors() {
        return dView2BrokenDRepDescriptors;
    }

    // view CDOID -> number of its valid descriptors, for the views that have broken ones
    public Map<String, Integer> getdView2NumberOfValidRep() {
        return dView2NumberOfValidRep;
    }

    public Map<EObject, Collection<Setting>> getNoURIProxies() {
        return noURIProxies;
    }

    public Map<EObject, Collection<Setting>> getProxiesToConsider() {
        return proxiesToConsider;
    }

    public Set<URI> getInvalidURIs() {
        return invalidURIs;
    }
}
