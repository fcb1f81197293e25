// Stand-in for the vim fault InvalidPowerState.
package com.vmware.vim.binding.vim.fault;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InvalidPowerState extends VimFault {

   private final String existingState;
   private final String requestedState;
}
