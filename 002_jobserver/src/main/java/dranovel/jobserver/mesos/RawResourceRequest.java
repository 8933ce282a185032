/*
 * Holds the slave name, CPU, memory and attribute list of a converted resource request; values are
 * fixed at construction and only getters are exposed.
 */
package dranovel.jobserver.mesos;

import java.io.Serializable;
import java.util.List;

/**
 * Converted Resource Request
 */
@SuppressWarnings("serial")
public class RawResourceRequest implements Serializable {
    /**
     * Only this private constructor leaves the -1 and null defaults in place.
     */
    private RawResourceRequest() {
    }

    private String slaveName = null;
    private double mem = -1;
    private double cpu = -1;
    private List<ResourceAttribute> attributes = null;

    /**
     * Takes cpu before mem, the reverse of the field order, so check argument order at call sites.
     */
    public RawResourceRequest(String slaveName, double cpu, double mem, List<ResourceAttribute> attributes) {
        this.slaveName = slaveName;
        this.cpu = cpu;
        this.mem = mem;
        this.attributes = attributes;
    }

    public List<ResourceAttribute> getAttributes() {
        return attributes;
    }

    public String getSlaveName() {
        return slaveName;
    }

    public double getCpu() {
        return cpu;
    }

    public double getMem() {
        return mem;
    }
}
