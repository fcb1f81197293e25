// Stand-in for the content library's TransferEndpoint: where a file is read from.
package com.vmware.content.library.item;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TransferEndpoint {

   private final URI uri;
}
