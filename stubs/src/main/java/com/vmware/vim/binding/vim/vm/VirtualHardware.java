// Stand-in for the vim VirtualHardware of a virtual machine.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VirtualHardware {

   private final VirtualDevice[] device;
}
