package com.renleren.common.utils;

import java.io.File;

/**
 * Audio playback reports.
 */
public class AudioPlayer {

    public enum Status {STARTED, PAUSED, STOPPED, COMPLETED}

    /**
     * What happened (status) to which audio file (null when unknown).
     */
    public static class AudioPlayerNotification {
        public final Status status;
        public final File file;

        public AudioPlayerNotification(Status status, File file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public String toString() {
            return "Audio " + status + ": " + (file != null ? file.getName() : "Unknown file");
        }
    }
}
