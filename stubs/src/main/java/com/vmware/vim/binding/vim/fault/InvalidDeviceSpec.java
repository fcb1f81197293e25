// Stand-in for the vim fault InvalidDeviceSpec.
package com.vmware.vim.binding.vim.fault;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InvalidDeviceSpec extends VimFault {

   private final String property;
}
