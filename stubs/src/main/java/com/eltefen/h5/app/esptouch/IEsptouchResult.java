package com.eltefen.h5.app.esptouch;
public interface IEsptouchResult { boolean isSuc(); boolean isCancelled(); String getBssid(); java.net.InetAddress getInetAddress(); }
