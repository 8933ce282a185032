/*
 * Empty serializable type used as the element of RawResourceRequest attributes.
 */
package dranovel.jobserver.mesos;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ResourceAttribute implements Serializable {
}
