// Stand-in for the vmomi BlockingFuture: the answer of an asynchronous vim call.
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CompletableFuture;

public class BlockingFuture<T> extends CompletableFuture<T> {
}
