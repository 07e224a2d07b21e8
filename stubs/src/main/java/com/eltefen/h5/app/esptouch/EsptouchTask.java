package com.eltefen.h5.app.esptouch;
public class EsptouchTask { public EsptouchTask(String s, String b, String p, boolean h, android.content.Context c) {} public IEsptouchResult executeForResult() { return null; } public void interrupt() {} }
