// Stand-in for the content library's DownloadSessionModel.
package com.vmware.content.library.item;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DownloadSessionModel {

   private String libraryItemId;
}
