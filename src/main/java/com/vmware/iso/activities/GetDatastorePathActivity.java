/*
 * Resolves the datastore-qualified file path of an ISO library item as an activity that runs in
 * two phases. The first phase submits a child prepare activity to the executor and registers its
 * future under a fixed key. The second phase reads that future back and finishes with the path or
 * with the failure.
 */
package com.vmware.iso.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.iso.activities.info.PreparedIsoInfo;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This Activity uses PrepareIsoFileActivity to get the path of the ISO file
 * in an ISO Library Item, concatenated with the vCenter name of the
 * Datastore where it resides.
 */
@TransientActivity
public class GetDatastorePathActivity extends SimpleActivity<String> {
   private static final Logger logger =
         LoggerFactory.getLogger(GetDatastorePathActivity.class);

   private static final GetDatastorePathActivity PHASES =
         Phases.of(GetDatastorePathActivity.class);

   /**
    * Key shared by the submitting and receiving phases, which must use the same string so the
    * registered future and its result are paired.
    */
   private static final String PREPARE_FILE_FUTURE = "prepare-file-future";
   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   private String isoLibraryItemId;

   public GetDatastorePathActivity() {
   }

   /**
    * The handle string and item id go to the superclass and are also kept here for the phases.
    */
   public GetDatastorePathActivity(URI handle, String isoLibraryItemId) {
      super(handle.toString(), isoLibraryItemId);
      this.isoLibraryItemId = isoLibraryItemId;
   }

   @Override
   public Phase phaseBegin() {
      return PHASES.phaseInvokePrepareIsoFileActivity();
   }

   public Phase phaseInvokePrepareIsoFileActivity() {

      // Each run gives the child a fresh random UUID as its handle.
      PrepareIsoFileActivity prepareIsoFileActivity = new PrepareIsoFileActivity(
            URI.create(UUID.randomUUID().toString()), isoLibraryItemId);

      ListenableFuture<PreparedIsoInfo> prepareIsoFuture = simpleExecutor.submit
            (prepareIsoFileActivity);
      registerFuture(PREPARE_FILE_FUTURE, prepareIsoFuture);

      return PHASES.phaseReceivePreparedResult();
   }

   public Phase phaseReceivePreparedResult() {

      try {
         PreparedIsoInfo preparedIsoInfo = getFutureResult(PREPARE_FILE_FUTURE);
         return finish(preparedIsoInfo.getIsoFilepathWithDs());
      }  catch (ExecutionException e) {
         logger.error("Failed to prepare ISO file in item {} ", isoLibraryItemId, e.getCause());
         // Finishes with the child's own exception by unwrapping the executor's wrapper; if no
         // cause is present, the ExecutionException itself is used.
         return finish(e.getCause() == null ? e : e.getCause());
      }
   }
}
