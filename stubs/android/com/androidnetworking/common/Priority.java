/* Part of the Fast Android Networking replacement (see AndroidNetworking). */
package com.androidnetworking.common;

public enum Priority {
    LOW(Thread.MIN_PRIORITY), MEDIUM(Thread.NORM_PRIORITY), HIGH(Thread.MAX_PRIORITY);

    final int threadPriority;

    Priority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
