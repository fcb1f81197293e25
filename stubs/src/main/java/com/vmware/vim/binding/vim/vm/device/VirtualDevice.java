// Stand-in for the vim VirtualDevice of a virtual machine.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualDevice {

   private int key;
   private Integer controllerKey;
   private BackingInfo backing;
   private Description deviceInfo;

   public static class BackingInfo {
   }
}
