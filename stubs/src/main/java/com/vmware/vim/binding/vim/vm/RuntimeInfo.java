// Stand-in for the vim RuntimeInfo of a virtual machine.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RuntimeInfo {

   private final ManagedObjectReference host;
}
