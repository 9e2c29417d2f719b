/*
 * Clears an ApkDownloader's started flag each time it is run.
 */
package com.tordenix.screen;

public class ResetFlagTask implements Runnable {



        final ApkDownloader task;


        ResetFlagTask(ApkDownloader task) {
            this.task = task;
        }

        public void run() {
           
                task.started = false;

        }
    }
