/*
 * Resolves where the ISO file of a content library item sits on a datastore and returns it inside
 * a PreparedIsoInfo as "[datastore name] relative path". The work is a chain of phases: each phase
 * starts an asynchronous vAPI or vSphere call, registers its future under a string key, and
 * returns the next phase, which reads that result first. Along the way the chain checks the item
 * type, syncs items that have a source ID, reads the datastore ID, opens a download session, picks
 * the first .iso file, prepares it (polling until it is done) and then fetches the datastore name.
 * The fields datastoreId, sessionId and preparedIsoInfo carry state between phases, and
 * phaseFinally deletes any download session that was opened.
 */
package com.vmware.iso.activities;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscribedItem;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.iso.activities.info.PreparedIsoInfo;
import com.vmware.iso.impl.MessageKeys;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity which prepares the ISO file of a content library item and resolves
 * its path on the datastore in the form "[datastore] path".
 */
public class PrepareIsoFileActivity extends SimpleActivity<PreparedIsoInfo> {
   
   // ****************************************************************************
   // Configuration
   // ****************************************************************************
   private static final Logger logger = LoggerFactory.getLogger(PrepareIsoFileActivity.class);

   /**
    * Stores all of the phases declared in the activity to help with the construction of
    * parent-child `Phases` representations from method calls
    */
   private static final PrepareIsoFileActivity PHASES = Phases.of(PrepareIsoFileActivity.class);

   // future keys
   private static final String GET_ISO_DATASTORE_ID      = "get-iso-datastore-id";
   /**
    * Each key pairs the phase that registers a future with the phase that reads it, so a key must
    * not be reused while its earlier future is still unread.
    */
   private static final String CREATE_SESSION_FUTURE     = "create-session-future";
   private static final String GET_ITEM_MODEL_FUTURE     = "get-item-model-future";
   private static final String SYNC_LIBRARY_ITEM         = "sync-library-item-future";
   private static final String LIST_FILES_IN_ISO_ITEM_FUTURE     = "list-files-in-iso-item-future";
   private static final String PREPARE_FILE_FUTURE       = "prepare-file-future";
   private static final String DELETE_SESSION_FUTURE     = "delete-session-future";
   /**
    * Holds the datastore name request made in phaseGetIsoDatastore; phaseCallFinish reads it to
    * build the bracketed prefix.
    */
   private static final String GET_ISO_DATASTORES_FUTURE = "get-iso-datastores-future";
   
   // constants
   private static final String ISO_FILE_EXTENSION = ".iso";
   /**
    * Compared exactly, case included, with the library item's type in phaseGetDatastoreId.
    */
   private static final String ISO_FILE_TYPE = "iso";
   /**
    * Regular expression used to break-down ISO file path received from VAPI.
    */
   private static final Pattern DATASTORE_COMPONENT_OF_COMPLETE_ISO_PATH = Pattern
                .compile("(/+\\w+){2}(/+[\\w\\-:]+)/+");
   
   // VAPI STUBS
   @Autowired @Qualifier("isoDownloadSession")
   private DownloadSession downloadSession;

   /**
    * Used only for the first call of the chain, to read the item model.
    */
   @Autowired @Qualifier("isoItem")
   private Item item;

   /**
    * Used only when the item model has a source ID.
    */
   @Autowired
   private SubscribedItem subscribedItem;

   /**
    * Serves the file listing, the prepare request and the follow-up polling, all within one
    * download session.
    */
   @Autowired @Qualifier("isoDownloadSessionFile")
   private File file;

   /**
    * Its list call supplies the storage backing that holds the datastore ID.
    */
   @Autowired @Qualifier("isoLibraryItemStorage")
   private Storage storage;
   
   /**
    * Borrowed briefly in phaseGetIsoDatastore to build a Datastore stub from the stored MoRef.
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   
   /**
    * Datastore ID of the datastore where the ISO is located.
    */
   private String datastoreId;

   /**
    * Download session ID which is needed for retrieving the ISO file.
    */
   private String sessionId;

   /**
    * Filled in step by step by the phases and handed to finish as the result; the item ID must be
    * set before phaseGetItemModel runs.
    */
   private PreparedIsoInfo preparedIsoInfo = new PreparedIsoInfo();

   
   // ****************************************************************************
   // Constructors
   // ****************************************************************************
   public PrepareIsoFileActivity() {
      // Leaves preparedIsoInfo without an item ID, so the first phase would request a null item.
      super();
   }
   
   /**
    * Passes the handle and item ID to the base activity and also records the ID, because every
    * later vAPI call reads it from preparedIsoInfo.
    */
   public PrepareIsoFileActivity(URI handle, String isoLibraryItemId) {
      super(handle.toString(), isoLibraryItemId);
      this.preparedIsoInfo.setIsoLibraryItemId(isoLibraryItemId);
   }

   
   // ****************************************************************************
   // Phases of activity: PrepareIsoFileActivity
   // ****************************************************************************
   @Override
   public Phase phaseBegin() {
      // Returns the first phase through PHASES, so the step is named here rather than run
      // directly.
      return PHASES.phaseGetItemModel();
   }

   /**
    * Starts the item lookup and moves on without waiting; the next phase reads the result under
    * GET_ITEM_MODEL_FUTURE.
    */
   public Phase phaseGetItemModel(){
      logger.info("The first phase (phaseGetItemModel() of activity PrepareIsoFileActivity called for"
               + " vAPI call isoLibraryItemId = {}", this.preparedIsoInfo.getIsoLibraryItemId());

      AsyncCallbackFuture<ItemModel> asyncCallback = new AsyncCallbackFuture<>();
      this.item.get(this.preparedIsoInfo.getIsoLibraryItemId(), asyncCallback);
      registerFuture(GET_ITEM_MODEL_FUTURE, asyncCallback);

      return PHASES.phaseGetDatastoreId();
   }
   
   /**
    * Rejects any item whose type is not exactly "iso". A blank type and a wrong type produce
    * different messages. It then chooses between a direct storage lookup and a sync first.
    */
   public Phase phaseGetDatastoreId(){
      // Check if the library item is of type ISO.
      ItemModel isoItemModel = getUncheckedFutureResult(GET_ITEM_MODEL_FUTURE);
      logger.debug("phaseGetDatastoreId() isoItemModel.name = {}, isoItemModel.type = {}",
               isoItemModel.getName(), isoItemModel.getType());

      if (!ISO_FILE_TYPE.equals(isoItemModel.getType())) {
         InvalidArgument invalidArgument;
         if (StringUtils.isBlank(isoItemModel.getType())) {
            invalidArgument = VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.unspecified_library_item_type,
                     isoItemModel.getName(), ISO_FILE_TYPE);
         } else {
            invalidArgument = VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.incorrect_library_item_type,
                     isoItemModel.getName(), isoItemModel.getType(), ISO_FILE_TYPE);
         }
         throw invalidArgument;
      }
      preparedIsoInfo.setIsoLibraryItemName(isoItemModel.getName());

      // if ISO library item is a subscribed item, sync before we can retrieve its datastore id
      if (isoItemModel.getSourceId() == null) {
         return callPhaseGetDatastoreId();
      } else {
         return callPhaseSyncLibraryItem();
      }
   }
   
   /**
    * Sync is called with true as its second argument, and the storage lookup waits for the sync to
    * finish in the next phase.
    */
   private Phase callPhaseSyncLibraryItem() {
      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      subscribedItem.sync(this.preparedIsoInfo.getIsoLibraryItemId(), true, asyncCallback);
      registerFuture(SYNC_LIBRARY_ITEM, asyncCallback);
      return PHASES.phaseGetDatastoreIdAfterSync();
   }

   /**
    * Reading the sync future makes a failed sync surface here instead of letting a storage lookup
    * run on an unsynced item.
    */
   public Phase phaseGetDatastoreIdAfterSync() {
      // Unwrap result to trigger exception processing.
      getUncheckedFutureResult(SYNC_LIBRARY_ITEM);
      return callPhaseGetDatastoreId();
   }
   
   /**
    * Shared by both paths, so the synced and unsynced routes reach phaseGetSessionId with the same
    * future key.
    */
   private Phase callPhaseGetDatastoreId() {
      AsyncCallbackFuture<List<StorageTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
      this.storage.list(this.preparedIsoInfo.getIsoLibraryItemId(), asyncCallback);
      registerFuture(GET_ISO_DATASTORE_ID, asyncCallback);

      return PHASES.phaseGetSessionId();
   }
   
   /**
    * Takes the datastore ID only from the first storage entry. An empty list or a null backing
    * leaves datastoreId null, which phasePrepareIsoFile later rejects as not mountable, after the
    * session has already been created.
    */
   public Phase phaseGetSessionId(){
      List<StorageTypes.Info> storageInfos = getUncheckedFutureResult(GET_ISO_DATASTORE_ID);
      logger.debug("phaseGetSessionId() called, storageInfos = {} ", storageInfos);
      if (storageInfos.size() != 0) {
         StorageBacking storageBacking = storageInfos.iterator().next().getStorageBacking();
         if (storageBacking != null) {
            this.datastoreId = storageBacking.getDatastoreId();
         }
      }

      DownloadSessionModel downloadSessionModel = new DownloadSessionModel();
      downloadSessionModel.setLibraryItemId(preparedIsoInfo.getIsoLibraryItemId());

      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      // A random UUID is passed as the first argument on each create call.
      downloadSession.create(UUID.randomUUID().toString(), downloadSessionModel, asyncCallback);
      registerFuture(CREATE_SESSION_FUTURE, asyncCallback);

      return PHASES.phaseGetIsoFileName();
   }
   
   /**
    * Setting sessionId here is what lets phaseFinally delete the session later; any failure before
    * this point leaves no session to release.
    */
   public Phase phaseGetIsoFileName() {
      this.sessionId = getUncheckedFutureResult(CREATE_SESSION_FUTURE);
      logger.debug("phaseGetIsoFileName() sessionId = {}", this.sessionId);

      // list files in ISO library item's download session
      AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
      file.list(sessionId, asyncCallback);
      registerFuture(LIST_FILES_IN_ISO_ITEM_FUTURE, asyncCallback);

      return PHASES.phasePrepareIsoFile();
   }
   
   /**
    * Keeps the first listed name that ends in ".iso", ignoring case; for example, with
    * "readme.txt" then "Disk.ISO", it picks "Disk.ISO". If none matches, or no datastore ID was
    * found, it throws before prepare is called.
    */
   public Phase phasePrepareIsoFile() {
      List<FileTypes.Info> fileInfosList = getUncheckedFutureResult(LIST_FILES_IN_ISO_ITEM_FUTURE);
      logger.debug("phasePrepareIsoFile() fileInfosList.size() = {}", fileInfosList.size());

      // search for the first iso file of the library item
      for (FileTypes.Info fileInfo : fileInfosList) {
         String filename = fileInfo.getName();
         if (StringUtils.endsWithIgnoreCase(filename, ISO_FILE_EXTENSION)) {
            preparedIsoInfo.setIsoFileName(filename);
            logger.debug("isoLibraryItemId filename = {}", filename);
            break;
         }
      }
      if (preparedIsoInfo.getIsoFileName() == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.no_iso_file_in_library_item,
                  preparedIsoInfo.getIsoLibraryItemName());
      }

      if (datastoreId == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.iso_not_mountable,
                  preparedIsoInfo.getIsoLibraryItemName());
      }
      // Converts the raw datastore ID into the MoRef that phaseGetIsoDatastore uses to build the
      // Datastore stub.
      preparedIsoInfo.setIsoDatastoreMoRef(IdUtils.getMoRef(datastoreId));

      // finally it's time to call .prepare() on the ISO file found above
      AsyncCallbackFuture<FileTypes.Info> asyncCallback = new AsyncCallbackFuture<>();
      // DIRECT is the endpoint type passed here, and the URI that comes back is what
      // extractIsoFilePathOnDatastore parses.
      file.prepare(sessionId, preparedIsoInfo.getIsoFileName(), FileTypes.EndpointType.DIRECT, asyncCallback);
      registerFuture(PREPARE_FILE_FUTURE, asyncCallback);

      return PHASES.phaseGetIsoDatastore();
   }
   
   /**
    * Lets checked exceptions raised in this phase, other than the ExecutionException handled
    * below, propagate without a throws clause.
    */
   @SneakyThrows
   public Phase phaseGetIsoDatastore(){
      FileTypes.Info isoInfoOnDatastore;
      // Re-runs itself every 10,000 ms, each time polling with file.get under the same key, until
      // the status is PREPARED or ERROR. A failed future ends the activity with its cause, or with
      // the exception itself when there is no cause.
      try {
         isoInfoOnDatastore = getFutureResult(PREPARE_FILE_FUTURE);
         if (isoInfoOnDatastore.getStatus() == FileTypes.PrepareStatus.PREPARED) {
            logger.info("Successfully prepared file {} ", preparedIsoInfo.getIsoFileName());
         } else if (isoInfoOnDatastore.getStatus() == FileTypes.PrepareStatus.ERROR) {
            logger.error("Failed to prepare file {} ", preparedIsoInfo.getIsoFileName());
            throw VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.failed_to_prepare_library_item,
                  preparedIsoInfo.getIsoLibraryItemName());
         } else {
            logger.warn("file.prepare() for {} not complete, current state {}, retrying ",
                  preparedIsoInfo.getIsoFileName(), isoInfoOnDatastore.getStatus());
            AsyncCallbackFuture<FileTypes.Info> asyncCallback = new AsyncCallbackFuture<>();
            file.get(sessionId, preparedIsoInfo.getIsoFileName(), asyncCallback);
            registerFuture(PREPARE_FILE_FUTURE, asyncCallback);
            return PHASES.phaseGetIsoDatastore().delayInMs(10_000);
         }
      } catch (ExecutionException e) {
         logger.error("Failed to prepare file {} ", preparedIsoInfo.getIsoFileName(), e.getCause());
         return finish(e.getCause() == null ? e : e.getCause());
      }

      // get file path relative to datastore
      // populate PreparedISOInfo fields
      preparedIsoInfo.setIsoFilePath(this.extractIsoFilePathOnDatastore(isoInfoOnDatastore));

      Datastore dsStub;
      // The handle is returned when the try block ends; only the stub built from it is used
      // afterwards.
      try (VcVimHandle vcHandle = this.vcVimHandleFactory.borrow()) {
         dsStub = vcHandle.getSvc().getStubFactory().getDatastore(preparedIsoInfo.getIsoDatastoreMoRef());
      }

      BlockingFuture<String> getIsoDatastoreFuture = new BlockingFuture<>();
      dsStub.getName(getIsoDatastoreFuture);
      registerFuture(GET_ISO_DATASTORES_FUTURE, getIsoDatastoreFuture);

      return PHASES.phaseCallFinish();
   }

   /**
    * The pattern is not anchored. It matches two slash-led word segments, a third segment that may
    * also contain '-' or ':', and the trailing slashes. For example, in "/a/b/ds-1/iso/x.iso" the
    * match ends after "/ds-1/", so the method returns "iso/x.iso". A path with no such match
    * throws InternalServerError.
    */
   protected String extractIsoFilePathOnDatastore(FileTypes.Info isoInfoOnDatastore) {
      String completePath = isoInfoOnDatastore.getDownloadEndpoint().getUri().getPath();
      Matcher dsPartMatcher = DATASTORE_COMPONENT_OF_COMPLETE_ISO_PATH.matcher(completePath);
      if (!dsPartMatcher.find()) {
         logger.error("Unexpected path syntax when looking for ISO path relative to datastore. "
                  + "Path received = {}", completePath);
         throw VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.unknown_error_while_getting_iso_path,
               preparedIsoInfo.getIsoLibraryItemName());
      }
      // start next to the datastore component
      return completePath.substring(dsPartMatcher.end());
   }
   
   /**
    * Builds the final path by joining the datastore name and the relative path; for example, name
    * "ds1" and path "iso/x.iso" give "[ds1] iso/x.iso".
    */
   public Phase phaseCallFinish(){
      String isoDatastoreName = getUncheckedFutureResult(GET_ISO_DATASTORES_FUTURE);
      String isoFilePathWithDS = new StringBuilder("[")
                  .append(isoDatastoreName)
                  .append("] ")
                  .append(preparedIsoInfo.getIsoFilePath())
                  .toString();
      preparedIsoInfo.setIsoFilepathWithDs(isoFilePathWithDS);
      logger.info("Returning the datastore path for ISO as '{}'", isoFilePathWithDS);
      return finish(preparedIsoInfo);
   }
   
   /**
    * Deletion is started only when a session ID was recorded; otherwise the base class's finally
    * phase runs.
    */
   @Override
   public Phase phaseFinally() {
      if (this.sessionId != null) {
         logger.debug("Releasing download session {}", this.sessionId);
         
         AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
         this.downloadSession.delete(this.sessionId, asyncCallback);
         registerFuture(DELETE_SESSION_FUTURE, asyncCallback);
         
         return PHASES.phaseDeleteSession();
      } else {
         logger.warn("No session to release");
         return super.phaseFinally();
      }
   }
   
   /**
    * NotFound is logged at info level because the session is already gone; any other failure is
    * only logged, so cleanup never throws. Clearing sessionId afterwards means the same session is
    * not deleted a second time.
    */
   public Phase phaseDeleteSession() {
      try {
         getFutureResult(DELETE_SESSION_FUTURE);
         logger.debug("Successfully released download session {}", this.sessionId);
      }
      catch (NotFound e) {
         logger.info("Ignoring NotFound thrown by DownloadSession.delete() for session {}",
               this.sessionId, e);
      }
      catch (Exception e) {
         logger.error("Failed to delete download session {}", this.sessionId, e);
      }

      this.sessionId = null;

      return finish();
   }

}
