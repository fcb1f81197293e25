// Stand-in for the vim VirtualCdrom device.
package com.vmware.vim.binding.vim.vm.device;

import lombok.Getter;
import lombok.Setter;

public class VirtualCdrom extends VirtualDevice {

   @Getter
   @Setter
   public static class IsoBackingInfo extends VirtualDevice.BackingInfo {

      private String fileName;
   }
}
