// Stand-in for the cis Session service, which vAPI clients sign in with.
package com.vmware.cis;

public interface Session {
}
