/*
 * Task type identifiers for the ISO mount and unmount operations.
 */
package com.vmware.iso.constants;

public class TaskConstants {
   public static final String MOUNT_ISO = "com.vmware.vcenter.iso.Image.Mount";
   public static final String UNMOUNT_ISO = "com.vmware.vcenter.iso.Image.Unmount";
}
