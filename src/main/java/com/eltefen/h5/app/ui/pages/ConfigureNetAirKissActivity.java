package com.eltefen.h5.app.ui.pages;
public class ConfigureNetAirKissActivity extends com.eltefen.h5.app.ui.BaseActivity {}
