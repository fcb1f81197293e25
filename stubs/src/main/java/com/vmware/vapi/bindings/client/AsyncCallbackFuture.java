// Stand-in for the vAPI client binding's AsyncCallbackFuture: a callback that is a Future.
package com.vmware.vapi.bindings.client;

import java.util.concurrent.CompletableFuture;

public class AsyncCallbackFuture<T> extends CompletableFuture<T> {
}
