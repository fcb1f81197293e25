// Stand-in for the content library's ItemModel: a library item.
package com.vmware.content.library;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ItemModel {

   private final String name;
   private final String type;
   private final String sourceId;
}
