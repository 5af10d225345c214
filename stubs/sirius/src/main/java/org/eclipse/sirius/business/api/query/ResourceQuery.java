// Stand-in for Sirius' ResourceQuery: only the query the maintenance application calls.
package org.eclipse.sirius.business.api.query;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Queries on a resource.
 */
public class ResourceQuery {

    private final Resource resource;

    public ResourceQuery(Resource resource) {
        this.resource = resource;
    }

    /**
     * @return true when the resource is a representations (aird) resource
     */
    public boolean isRepresentationsResource() {
        return "aird".equals(resource.getURI().fileExtension()); //$NON-NLS-1$
    }
}
