package com.jalriro.download.enums;

/**
 * Task type picked on the add screen; shown with spaces for the underscores.
 */
public enum TaskType {
    Automatic, FLV_Live, TS_Live
}
