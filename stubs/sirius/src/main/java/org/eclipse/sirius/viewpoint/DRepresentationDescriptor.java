// Stand-in for the Sirius model class DRepresentationDescriptor: only the members the maintenance application and the collab diagnostic read.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface DRepresentationDescriptor extends EObject {

    String getName();

    String getRepPath();
}
