package com.eltefen.h5.app.ui.pages;
public class ScannerActivityV2 extends com.eltefen.h5.app.ui.BaseActivity {}
