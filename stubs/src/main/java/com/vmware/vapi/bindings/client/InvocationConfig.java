// Stand-in for the vAPI client binding's InvocationConfig: the context a call is made with.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InvocationConfig {

   private final ExecutionContext executionContext;
}
