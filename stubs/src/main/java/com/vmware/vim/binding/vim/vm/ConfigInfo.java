// Stand-in for the vim ConfigInfo of a virtual machine.
package com.vmware.vim.binding.vim.vm;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigInfo {

   private final VirtualHardware hardware;
}
