// Stand-in for the vim binding's implementation of VirtualDeviceSpec.
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

public class VirtualDeviceSpecImpl extends VirtualDeviceSpec {
}
