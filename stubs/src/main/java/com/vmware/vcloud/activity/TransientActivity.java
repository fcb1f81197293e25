// Stand-in for the activity toolkit's marker of activities that are not persisted.
package com.vmware.vcloud.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TransientActivity {
}
