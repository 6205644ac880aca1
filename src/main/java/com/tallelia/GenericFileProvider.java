package com.tallelia;

import android.support.v4.content.FileProvider;

/**
 * The file provider of authority com.cymerio.engineermode.gpsprovider, through which
 * YgpsActivity hands the package it installs.
 */
public class GenericFileProvider extends FileProvider {
}
