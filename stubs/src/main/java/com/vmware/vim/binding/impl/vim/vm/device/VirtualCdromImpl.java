// Stand-in for the vim binding's implementation of VirtualCdrom and its ISO backing.
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;

public class VirtualCdromImpl extends VirtualCdrom {

   public static class IsoBackingInfoImpl extends VirtualCdrom.IsoBackingInfo {
   }
}
