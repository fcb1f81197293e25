/*
 * Exposes the inherited stress service implementation, unchanged, under the ISO stress service
 * provider interface.
 */
package com.vmware.iso.settings;

import com.vmware.vcenter.isointernal.IsoStressServiceProvider;
import com.vmware.vsphere.vcde.diagnostics.impl.StressServiceImpl;

public class IsoStressServiceImpl extends StressServiceImpl implements IsoStressServiceProvider {
}
