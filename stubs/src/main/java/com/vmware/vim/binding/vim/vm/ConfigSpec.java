// Stand-in for the vim ConfigSpec: the changes of a virtual machine reconfigure.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigSpec {

   private VirtualDeviceSpec[] deviceChange;
}
