package com.jalriro.common.activity;

/**
 * Night mode that BaseActivity applies: Auto follows the system setting.
 */
public enum NightModeType {
    Auto, Enable, Disable
}
