// Stand-in for the vim VirtualDeviceSpec: a device added to or removed from a virtual machine.
package com.vmware.vim.binding.vim.vm.device;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualDeviceSpec {

   private VirtualDevice device;
   private Operation operation;

   public enum Operation { add, remove }
}
