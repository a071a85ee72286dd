package de.welribex.base.extension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required, because the manager reads the annotation reflectively when
 * sorting instances.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {

    /**
     * Extension priority. Has effect when specifying multiple classes implementing the same interface.
     * Classes with higher priority will be ordered higher in the result list than others with lower priority.
     * Defaults to 0.
     * @return the priority of the extension
     */
    int priority() default 0;

}
