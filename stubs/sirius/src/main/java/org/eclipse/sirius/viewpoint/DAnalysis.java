// Stand-in for the Sirius model class DAnalysis: only the members the maintenance application and the collab diagnostic read.
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface DAnalysis extends EObject {

    EList<DView> getOwnedViews();
}
