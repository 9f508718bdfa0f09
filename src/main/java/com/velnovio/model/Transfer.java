/*
 * Describes one item exchanged with a Device. Its target is either a File or a text String, and
 * the type code says which (types 10, 11 and 12 hold a file). It also keeps a status that can end
 * at -1 or 100, flags and an access counter.
 */
package com.velnovio.model;

import java.io.File;
import java.io.Serializable;

public class Transfer implements Serializable {

    private int state, type, targetHash, accessCount;
    private int flags;
    private Object target;
    private Device device;

    public Transfer(Device device, Object target, int status, int transferType, int flags) {
        this.accessCount = 0;
        this.device = device;
        this.target = target;
        this.state = status;
        this.type = transferType;
        this.flags = flags;
        // The hash is taken once here, so after setFile swaps the target, getHash still returns
        // the original target's hash. A null target throws at this line.
        targetHash = target.hashCode();
    }

    public int getType() {
        return type;
    }

    /**
     * The cast throws ClassCastException if the target is a String; getText likewise throws if it
     * is a File.
     */
    public File getFile() {
        return (File) target;
    }

    public String getText() {
        return (String) target;
    }

    public int getStatus() {
        return state;
    }

    public void setStatus(int status) {
        this.state = status;
    }

    public boolean isFinished() {
        // Only -1 and 100 count as finished; a status such as 55 does not.
        return state == -1 || state == 100;
    }

    public int getFlags() {
        return flags;
    }

    public Device getDevice() {
        return device;
    }

    public boolean hasFile() {
        return type == 10
                || type == 12
                || type == 11;
    }

    public int getHash() {
        return targetHash;
    }

    public void incrementAccessCount() {
        accessCount++;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public void setFile(File f) {
        this.target = f;
    }
}
