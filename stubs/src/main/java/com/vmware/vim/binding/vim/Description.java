// Stand-in for the vim Description of a device.
package com.vmware.vim.binding.vim;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Description {

   private final String label;
}
