// Stand-in for the Sirius model class DRepresentation: only the members the maintenance application and the collab diagnostic read.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface DRepresentation extends EObject {

    String getUid();
}
