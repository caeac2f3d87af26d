/*
 * Connection states that RemoteFileDAO.setConnectionStatus accepts for a remote source.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

public enum ConnectionStatus { CONNECTED, DISCONNNECTED_BY_REQUEST, NOT_CONNECTED }
