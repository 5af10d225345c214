// Stand-in for the Sirius viewpoint EPackage: DAnalysis, DView, DRepresentationDescriptor and DRepresentation with the
// features that the maintenance application and the collab diagnostic read, plus DRepresentation.target, the semantic
// element a representation shows. Its objects extend CDOObjectImpl, so CDO stores them natively.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.internal.cdo.CDOObjectImpl;

@SuppressWarnings({ "restriction", "nls", "unchecked" })
public class ViewpointPackage extends EPackageImpl {

    public static final String eNS_URI = "http://www.eclipse.org/sirius/1.1.0";

    public static final ViewpointPackage eINSTANCE = new ViewpointPackage();

    private ViewpointPackage() {
        super(eNS_URI, new EFactoryImpl() {
            @Override
            public EObject create(EClass eClass) {
                switch (eClass.getName()) {
                case "DAnalysis":
                    return new DAnalysisImpl();
                case "DView":
                    return new DViewImpl();
                case "DRepresentationDescriptor":
                    return new DRepresentationDescriptorImpl();
                // In this stub, any EClass whose name is not one of the three above gets a
                // DRepresentation, even a class this package does not define. An EMF-generated
                // factory such as Sirius' instead throws IllegalArgumentException for a class that
                // is not one of its classifiers.
                default:
                    return new DRepresentationImpl();
                }
            }
        });
        setNsURI(eNS_URI);
        setName("viewpoint");
        setNsPrefix("viewpoint");
        EClass analysis = addClass(DAnalysis.class);
        EClass view = addClass(DView.class);
        EClass descriptor = addClass(DRepresentationDescriptor.class);
        EClass representation = addClass(DRepresentation.class);
        addReference(analysis, "ownedViews", view, true);
        addReference(view, "ownedRepresentationDescriptors", descriptor, true);
        addAttribute(descriptor, "name");
        addAttribute(descriptor, "repPath");
        addAttribute(representation, "uid");
        addReference(representation, "target", EcorePackage.Literals.EOBJECT, false);
    }

    private EClass addClass(Class<?> instanceClass) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(instanceClass.getSimpleName());
        eClass.setInstanceClass(instanceClass);
        getEClassifiers().add(eClass);
        return eClass;
    }

    private void addReference(EClass owner, String name, EClassifier type, boolean containment) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(containment);
        reference.setUpperBound(containment ? -1 : 1);
        owner.getEStructuralFeatures().add(reference);
    }

    private void addAttribute(EClass owner, String name) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(EcorePackage.Literals.ESTRING);
        owner.getEStructuralFeatures().add(attribute);
    }

    /**
     * Base of the model objects: a native CDO object whose features are all reflective.
     */
    private abstract static class ViewpointObject extends CDOObjectImpl {

        @Override
        protected EClass eStaticClass() {
            return (EClass) eINSTANCE.getEClassifier(getClass().getInterfaces()[0].getSimpleName());
        }

        protected <T> T get(String featureName) {
            return (T) eGet(eClass().getEStructuralFeature(featureName));
        }
    }

    private static class DAnalysisImpl extends ViewpointObject implements DAnalysis {
        @Override
        public EList<DView> getOwnedViews() {
            return get("ownedViews");
        }
    }

    private static class DViewImpl extends ViewpointObject implements DView {
        @Override
        public EList<DRepresentationDescriptor> getOwnedRepresentationDescriptors() {
            return get("ownedRepresentationDescriptors");
        }
    }

    private static class DRepresentationDescriptorImpl extends ViewpointObject implements DRepresentationDescriptor {
        @Override
        public String getName() {
            return get("name");
        }

        @Override
        public String getRepPath() {
            return get("repPath");
        }
    }

    private static class DRepresentationImpl extends ViewpointObject implements DRepresentation {
        @Override
        public String getUid() {
            return get("uid");
        }
    }
}
