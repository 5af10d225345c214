// Stand-in for the collab library's stale object: what the diagnostic's CDO stale reference policy gives for a
// reference to a CDOID that has no object in the repository. It carries that CDOID, so CDO can remove it from a
// setting, and the object and feature that held it when the reference was a containment.
package fr.brarivan.dsl.viewpoint.collab.internal;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.view.CDOStaleObject;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class CDOSiriusStaleObject extends MinimalEObjectImpl.Container implements CDOStaleObject {

    private final CDOID id;

    private final EObject proxyContainer;

    private final EStructuralFeature proxyContainingFeature;

    public CDOSiriusStaleObject(CDOID id, EClass eClass, EObject proxyContainer, EStructuralFeature proxyContainingFeature) {
        this.id = id;
        this.proxyContainer = proxyContainer;
        this.proxyContainingFeature = proxyContainingFeature;
        eSetClass(eClass);
    }

    @Override
    public CDOID cdoID() {
        return id;
    }

    /**
     * @return the object that contained the missing object, or null for a cross reference
     */
    public EObject getProxyContainer() {
        return proxyContainer;
    }

    /**
     * @return the containment feature that held the missing object, or null for a cross reference
     */
    public EStructuralFeature getProxyContainingFeature() {
        return proxyContainingFeature;
    }
}
