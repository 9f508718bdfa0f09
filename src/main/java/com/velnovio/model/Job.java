/*
 * Tracks one job tied to a ClientHandler connection and a Device, with a kind code, a start time
 * taken at construction, an integer status and an accepted flag. Status 0 is the default and is
 * what isReady treats as ready. The kind decides whether the display name is the stored name or a
 * localized label.
 */
package com.velnovio.model;

import android.content.Context;

import com.velnovio.R;
import com.velnovio.transfer.ClientHandler;

public class Job {

    private int kind;
    private String name;
    private long startTime;
    private int status = 0;
    private boolean accepted = false;
    private ClientHandler connection;
    private Device device;

    public Job(ClientHandler connection, Device device, int kind) {
        this.connection = connection;
        this.device = device;
        this.kind = kind;
        // Wall-clock milliseconds since the epoch, captured once when the job is created.
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public Device getDevice() {
        return device;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public ClientHandler getConnection() {
        return connection;
    }

    /*
     * Obtain the name to be displayed to users
     */
    public String getDisplayName(Context context) {
        String ret = null;

        // Kinds 0, 1 and 6 show the stored name, which stays null until setName is called. Kind 11
        // uses the localized multiple-files string. Any other kind returns null.
        switch (kind) {

            case 0:
            case 1:
            case 6:
                ret = this.name;
                break;

            case 11:
                ret = context.getString(R.string.type_multiple_files);
                break;
        }

        return ret;
    }

    public boolean isReady() {
        return status == 0;
    }
}
