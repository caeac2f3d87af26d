package com.valnera.gxp.mobile.coreui.controller.notification;

/**
 * CoreUI local broadcast events. Each name() is the intent action of its broadcast, so renaming a
 * constant breaks the receivers that switch on it.
 */
public enum CoreUiEventType {
    ACCOUNT_RESET_REQUIRED,
    DATASET_DELETED,
    EULA_JUST_ACCEPTED,
    LOGIN_SUCCESSFUL,
    PRODUCT_DOWNLOAD_COMPLETE,
    PRODUCT_DOWNLOAD_STARTED,
    PRODUCT_DOWNLOAD_STATUS_UPDATE,
    REQUEST_ACCOUNT_SETTINGS,
    REQUEST_MAIN_MENU,
    REQUEST_REPORTING_LIST,
    REQUEST_VISUALIZATION_PANEL,
    VIEW_READONLY_EULA
}
