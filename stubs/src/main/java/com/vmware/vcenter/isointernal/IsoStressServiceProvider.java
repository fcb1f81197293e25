// Stand-in for the vAPI server binding of the internal stress service.
package com.vmware.vcenter.isointernal;

public interface IsoStressServiceProvider {
}
