/*
 * Serializable value holder describing an ISO that has been located for use: the content library
 * item's id and name, the ISO file name, the datastore reference, and the file path both without
 * and with the datastore prefix. Fields start null and change only through their setters. No
 * method derives one field from another, so whoever fills this object must keep the two path forms
 * consistent with each other and with the datastore reference.
 */
package com.vmware.iso.activities.info;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class PreparedIsoInfo implements Serializable {

   /**
    * Fixed serial version so serialized instances stay compatible while the field set is
    * unchanged.
    */
   private static final long serialVersionUID = 1L;
   private String isoLibraryItemId;
   private String isoLibraryItemName;
   private String isoFileName;

   //The absolute iso file path including the parent folder without datastore name in it.
   //Ex: isos/sample.iso
   private String isoFilePath;

   /**
    * Reference to the datastore holding the file, kept apart from isoFilepathWithDs, which names
    * the datastore only as bracketed text.
    */
   private ManagedObjectReference isoDatastoreMoRef;

   //iso file path including the datastore name in it.
   //Ex: [vsanDatastore] isos/sample.iso
   private String isoFilepathWithDs;

   public String getIsoLibraryItemId() {
      return isoLibraryItemId;
   }

   public void setIsoLibraryItemId(String isoLibraryItemId) {
      this.isoLibraryItemId = isoLibraryItemId;
   }

   public String getIsoLibraryItemName() {
      return isoLibraryItemName;
   }

   public void setIsoLibraryItemName(String isoLibraryItemName) {
      this.isoLibraryItemName = isoLibraryItemName;
   }

   public String getIsoFileName() {
      return isoFileName;
   }

   public void setIsoFileName(String isoFileName) {
      this.isoFileName = isoFileName;
   }

   public String getIsoFilePath() {
      return isoFilePath;
   }

   public void setIsoFilePath(String isoFilePath) {
      this.isoFilePath = isoFilePath;
   }

   public ManagedObjectReference getIsoDatastoreMoRef() {
      return isoDatastoreMoRef;
   }

   public void setIsoDatastoreMoRef(ManagedObjectReference isoDatastoreMoRef) {
      this.isoDatastoreMoRef = isoDatastoreMoRef;
   }

   public String getIsoFilepathWithDs() {
      return isoFilepathWithDs;
   }

   public void setIsoFilepathWithDs(String isoFilepathWithDs) {
      this.isoFilepathWithDs = isoFilepathWithDs;
   }
}
