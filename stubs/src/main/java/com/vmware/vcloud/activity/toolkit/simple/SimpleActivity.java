// Stand-in for the activity toolkit's SimpleActivity: an activity run phase by phase.
package com.vmware.vcloud.activity.toolkit.simple;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public abstract class SimpleActivity<T> {

   private final Map<String, Future<?>> futures = new ConcurrentHashMap<>();
   private String handle;
   private String entityId;

   public SimpleActivity() {
   }

   public SimpleActivity(String handle, String entityId) {
      this.handle = handle;
      this.entityId = entityId;
   }

   public abstract Phase phaseBegin();

   public Phase phaseFinally() {
      return finish();
   }

   protected void registerFuture(String key, Future<?> future) {
      futures.put(key, future);
   }

   @SuppressWarnings("unchecked")
   protected <R> R getFutureResult(String key) throws ExecutionException {
      try {
         return (R) futures.get(key).get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ExecutionException(e);
      }
   }

   @SneakyThrows
   protected <R> R getUncheckedFutureResult(String key) {
      try {
         return getFutureResult(key);
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }

   protected Phase finish(T result) {
      return new Phase(result, null);
   }

   protected Phase finish(Throwable error) {
      return new Phase(null, error);
   }

   protected Phase finish() {
      return new Phase((Object) null, null);
   }

   public URI getHandleAsUri() {
      return URI.create(handle);
   }

   public URI getEntityIdAsUri() {
      return URI.create(entityId);
   }
}
