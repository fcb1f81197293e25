/*
 * Localizable error message keys for the iso-main project. Each constant owns a MessageKeysUtil
 * built from itself and the project name. The three interface methods delegate to it for the
 * bundle key, the default text and a LocalizableMessage, passing any format arguments through.
 */
package com.vmware.iso.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Localizable message keys of the iso-main project
 */
public enum MessageKeys implements BaseMessageKeys {

   device_is_not_a_virtual_cdrom,
   device_not_found_on_vm,
   failed_to_prepare_library_item,
   incorrect_library_item_type,
   invalid_power_state_mount,
   invalid_power_state_unmount,
   iso_not_accessible_for_mounting,
   iso_not_accessible_to_vm,
   iso_not_mountable,
   no_iso_file_in_library_item,
   too_many_devices,
   unknown_error_while_getting_iso_path,
   unspecified_library_item_type,
   validate_id_not_found,
   vm_communication_failed_for_iso_mount,
   vm_communication_failed_for_iso_unmount,
   vm_reconfigure_failed_for_iso_mount,
   vm_reconfigure_failed_for_iso_unmount;

   private static final String ISO_MAIN_PROJECT_NAME = "iso-main";

   /**
    * Created per constant during enum initialization; reading the static name here is legal only
    * because it is a compile-time constant.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, ISO_MAIN_PROJECT_NAME);

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
