/*
 * A repository auditable handle type that refers to a configuration item.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.IAuditableHandle;

public interface ConfigurationHandle extends IAuditableHandle {
}
