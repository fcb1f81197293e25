// Stand-in for the vmodl ManagedObjectReference: a vCenter object, equal by type and value.
package com.vmware.vim.binding.vmodl;

import lombok.Value;

@Value
public class ManagedObjectReference {

   String type;
   String value;
}
